// Stands in for io.github.lizhangqu:coreprogress (ProgressHelper), which no registry serves.
// Wraps an OkHttp 3 RequestBody so that every chunk written to the network is reported to a
// ProgressUIListener.
package io.github.lizhangqu.coreprogress

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

object ProgressHelper {

    @JvmStatic
    fun withProgress(requestBody: RequestBody, listener: ProgressUIListener): RequestBody =
        ProgressRequestBody(requestBody, listener)

    private class ProgressRequestBody(
        private val body: RequestBody,
        private val listener: ProgressUIListener
    ) : RequestBody() {

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val start = System.nanoTime()
            val counting = object : ForwardingSink(sink) {
                private var written = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    val seconds = (System.nanoTime() - start) / 1e9f
                    listener.onProgressChanged(
                        written,
                        total,
                        if (total > 0) written.toFloat() / total else 0f,
                        if (seconds > 0) written / seconds else 0f
                    )
                }
            }
            val buffered = Okio.buffer(counting)
            body.writeTo(buffered)
            buffered.flush()
        }
    }
}
