package com.mivario.eda

import android.os.Looper
import eda.stub.StubServer
import org.robolectric.Shadows.shadowOf

/** The stub server on 127.0.0.1, one for the test JVM, and waiting for the app's replies. */
object Backend {
    val server: StubServer by lazy { StubServer.start(0) }
    val url: String get() = server.baseUrl()

    /** Runs the main looper until [done] holds (replies arrive on background threads). */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }
}
