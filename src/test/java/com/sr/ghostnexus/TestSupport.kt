package com.sr.ghostnexus

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [condition] holds, for at most 15 s of real time. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * FileProvider keeps each authority's roots in a static cache; Robolectric gives every test new
 * app folders in the same JVM, so a test that shares files drops the roots an earlier test cached.
 */
fun forgetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}
