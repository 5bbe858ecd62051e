// Stands in for io.github.lizhangqu:coreprogress (ProgressUIListener), which no registry serves.
// Receives the upload progress of a body wrapped by ProgressHelper, on the main thread.
package io.github.lizhangqu.coreprogress

import android.os.Handler
import android.os.Looper

abstract class ProgressUIListener {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * numBytes of totalBytes written so far; percent is their ratio (0..1, 0 while the length is
     * unknown) and speed is bytes per second since writing began.
     */
    abstract fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float)

    internal fun onProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
        mainHandler.post { onUIProgressChanged(numBytes, totalBytes, percent, speed) }
    }
}
