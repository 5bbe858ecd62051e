package com.mivario.eda.tmpissue3

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.mivario.eda.base.FileUtils
import io.github.lizhangqu.coreprogress.ProgressHelper
import io.github.lizhangqu.coreprogress.ProgressUIListener
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpIssue3Test {
    @Test
    fun resize() {
        val ctx = RuntimeEnvironment.getApplication()
        val src = File(ctx.filesDir, "big.jpg")
        val bmp = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888)
        FileOutputStream(src).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val out = FileUtils.getResizedImageUri(ctx, Uri.fromFile(src), 1920, 80)
        val path = FileUtils.getImagePath(ctx, out)
        println("path=$path")
        assertTrue(path.startsWith(File(ctx.cacheDir, "images").absolutePath))
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        java.io.FileInputStream(path).use { BitmapFactory.decodeStream(it, null, o) }
        println("size=${o.outWidth}x${o.outHeight}")
        assertEquals(1920, o.outWidth)
        assertEquals(1440, o.outHeight)
    }

    @Test
    fun progress() {
        val body = RequestBody.create(MediaType.parse("text/plain"), ByteArray(100_000))
        val seen = ArrayList<Float>()
        val wrapped = ProgressHelper.withProgress(body, object : ProgressUIListener() {
            override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                seen.add(percent)
            }
        })
        val t = Thread { wrapped.writeTo(Buffer()) }
        t.start(); t.join()
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        println("seen=$seen")
        assertEquals(1f, seen.last(), 0.0001f)
        assertEquals(100_000L, wrapped.contentLength())
    }
}
