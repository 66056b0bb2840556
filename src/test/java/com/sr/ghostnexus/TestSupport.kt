package com.sr.ghostnexus

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [condition] holds, for at most 15 s of real time. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Real time, not looper time: the condition may wait on work outside the main looper.
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep lets other threads progress between idles.
        Thread.sleep(20)
    }
}

/**
 * FileProvider keeps each authority's roots in a static cache; Robolectric gives every test new
 * app folders in the same JVM, so a test that shares files drops the roots an earlier test cached.
 */
fun forgetFileProviderRoots() {
    // sCache is private, so it is read by reflection.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Measures and lays out every row (Robolectric draws no frames), then returns the row at [position]. */
fun RecyclerView.row(position: Int): View {
    // An exact 60000 px height lays out every row at once, so each position has a view holder; a
    // row beyond that height fails the !!.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 60000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Opens the tools tab and taps the tool at [position] of its list. */
fun openTool(position: Int): EncryptedChatActivity {
    val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
    main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_tools
    shadowOf(Looper.getMainLooper()).idle()
    main.findViewById<RecyclerView>(R.id.toolsRecyclerView).row(position).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return main
}
