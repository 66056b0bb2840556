package com.sr.ghostnexus.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * Placeholder for the backdrop art behind the home screen: one solid dark green, under the
 * cards' light text.
 */
class ThreeDBackgroundView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    init {
        // Set as the background, so it fills the view with no onDraw.
        setBackgroundColor(Color.parseColor("#12301A"))
    }
}
