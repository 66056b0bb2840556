package com.sr.ghostnexus.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.sr.ghostnexus.ui.WiFiGroupedAdapter
import com.sr.ghostnexus.ui.WiFiNetworkInfo

/**
 * A channel graph of one Wi-Fi band: each network of that band is a curve centred on its
 * frequency, as tall as its signal, in its group's palette colour.
 */
class WifiSpectrumView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Inclusive frequency ranges; a network outside the chosen band's range is not drawn.
     */
    enum class Band(val startMhz: Int, val endMhz: Int) {
        BAND_24(2412, 2484),
        BAND_5(5170, 5825),
        BAND_6(5925, 7125),
    }

    private var band = Band.BAND_5
    private var networks: List<WiFiNetworkInfo> = emptyList()
    private val curve = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val axis = Paint().apply { color = Color.parseColor("#5C6670") }
    private val path = Path()

    /** The networks of the chosen band, the ones drawn. */
    val visibleNetworks: List<WiFiNetworkInfo>
        get() = networks.filter { it.frequency in band.startMhz..band.endMhz }

    fun setBand(band: Band) {
        this.band = band
        invalidate()
    }

    fun setNetworks(list: List<WiFiNetworkInfo>) {
        networks = list
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Drawn at h - 1 so the one-pixel axis stays inside the view.
        canvas.drawLine(0f, h - 1, w, h - 1, axis)
        val span = (band.endMhz - band.startMhz).toFloat()
        // A 20 MHz channel is drawn as a hump 20 MHz wide.
        val halfWidth = w * 10f / span
        for (network in visibleNetworks) {
            // x is linear in MHz: in the 2.4 GHz band, 72 MHz wide, on a 720 px view, 2437 MHz
            // sits at 250 px.
            val centre = w * (network.frequency - band.startMhz) / span
            // -100 dBm or weaker draws no height, -30 dBm or stronger the full height; -65 dBm
            // reaches half.
            val top = h - h * ((network.level + 100).coerceIn(0, 70) / 70f)
            // A negative colour index falls back to the first palette colour.
            curve.color = WiFiGroupedAdapter.paletteColor(maxOf(network.colorIndex, 0))
            // One Path serves every curve, so it is reset before each.
            path.reset()
            path.moveTo(centre - halfWidth, h)
            path.cubicTo(centre - halfWidth / 2, top, centre + halfWidth / 2, top, centre + halfWidth, h)
            canvas.drawPath(path, curve)
        }
    }
}
