package com.sr.ghostnexus.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A rolling chart of the recent bandwidth samples, each 0..1 of the chart's height.
 */
class VpnTrafficChartView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val samples = ArrayDeque<Float>()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00E5FF")
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val path = Path()

    /** The samples now shown, oldest first. */
    val recentSamples: List<Float>
        get() = samples.toList()

    fun addSample(value: Float) {
        // Values outside 0..1 are clamped, so a spike draws at the top edge, not off the view.
        samples.addLast(value.coerceIn(0f, 1f))
        // Keeps only the newest MAX_SAMPLES; the oldest drop from the front.
        while (samples.size > MAX_SAMPLES) samples.removeFirst()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // One point makes no line.
        if (samples.size < 2) return
        // The step assumes a full history, so until 60 samples arrive the line covers only the
        // left part.
        val step = width.toFloat() / (MAX_SAMPLES - 1)
        path.reset()
        samples.forEachIndexed { i, value ->
            val x = i * step
            // Canvas y grows downward, so 0 is the bottom edge and 1 the top.
            val y = height - value * height
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, line)
    }

    private companion object {
        const val MAX_SAMPLES = 60
    }
}
