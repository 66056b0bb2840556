package com.sr.ghostnexus.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * The backdrop behind the home screen: a dark vertical gradient with a faint perspective grid.
 */
class ThreeDBackgroundView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val fill = Paint()
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(60, 57, 255, 20)
        strokeWidth = 2f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        fill.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.parseColor("#0B0F14"),
            Color.parseColor("#12301A"), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, fill)
        val horizon = h / 2
        for (i in 0..10) {
            val x = w * i / 10
            canvas.drawLine(w / 2, horizon, x, h, grid)
            val y = horizon + (h - horizon) * (i * i) / 100f
            canvas.drawLine(0f, y, w, y, grid)
        }
    }
}
