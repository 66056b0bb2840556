package com.sr.ghostnexus.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A pie of the staked share of the coin supply; empty until both figures are known.
 */
class StakePieChartView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** The staked fraction of the supply, 0..1, or null when there is nothing to draw. */
    var stakedFraction: Float? = null
        private set

    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2A3440") }
    private val stakedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#39FF14") }
    private val bounds = RectF()

    /**
     * A null figure, or a supply of zero or less, clears the chart. The ratio is clamped, so a
     * stake above supply shows a full pie. Example: 6,300,000 of 21,000,000 is 0.3.
     */
    fun setData(staked: Double?, supply: Double?) {
        stakedFraction = if (staked == null || supply == null || supply <= 0.0) {
            null
        } else {
            (staked / supply).coerceIn(0.0, 1.0).toFloat()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val fraction = stakedFraction ?: return
        // The pie is the largest square inside the padding, centred along the longer side.
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        bounds.set(left, top, left + size, top + size)
        canvas.drawOval(bounds, restPaint)
        // Starts at -90°, the top, and sweeps clockwise; 0.3 sweeps 108°.
        canvas.drawArc(bounds, -90f, 360f * fraction, true, stakedPaint)
    }
}
