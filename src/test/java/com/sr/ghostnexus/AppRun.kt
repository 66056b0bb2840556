package com.sr.ghostnexus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sr.ghostnexus.standin.BackendStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Robolectric hosts it (README: "Run the app"): the splash, its 2 s, then
 * the main window, with the backend stand-in serving its calls. Prints the texts on screen and
 * writes target/app-run.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {

    @Test
    fun run() {
        BackendStandIn.start()
        // The run's own chain figures, so that the home chain card shows filled.
        BackendStandIn.chainStats = """{"moneysupply": 21000000, "totalstaked": 6300000, "blocks": 1234567}"""
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // idleFor moves the looper's clock past the splash delay, so the main window starts with
        // no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // The main window gets the intent the splash sent, extras included.
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java, shadowOf(splash).nextStartedActivity)
            .setup().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The chain card fills only after its call returns; waitFor keeps idling until then.
        waitFor("the chain statistics") { main.findViewById<TextView>(R.id.chainStaked).text.isNotEmpty() }
        val root = main.window.decorView
        println("== Screen texts ==")
        printTexts(root)
        try {
            // A view not yet laid out is zero in size, which createBitmap refuses, hence the floor
            // of 1.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/app-run.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/app-run.png")
        } catch (e: Throwable) {
            println("No screenshot: native graphics do not draw here (${e.message})")
        }
    }

    private fun printTexts(view: View) {
        // Hidden subtrees are skipped, so only what is on screen gets printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
