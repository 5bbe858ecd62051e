package com.mivario.eda.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Prepares pictures for upload: a picked or shot image is scaled down and written as a JPEG into
 * cacheDir/images, where it stays until the system clears the cache.
 */
object FileUtils {

    /**
     * Decodes the image behind uri (content://, a FileProvider uri or file://), scales it so its
     * longer side is at most maxSide px, turns it upright by its EXIF orientation and writes it
     * with the given JPEG quality. Returns a file:// uri of the new file.
     */
    @Throws(IOException::class)
    fun getResizedImageUri(context: Context, uri: Uri, maxSide: Int, quality: Int): Uri {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $uri")

        // Decodes at the largest power-of-two reduction that keeps the longer side above maxSide,
        // then scales the rest of the way exactly.
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Cannot decode image: $uri")

        val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply { postScale(scale, scale) }
        val orientation = resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

        val dir = File(context.cacheDir, "images").apply { mkdirs() }
        val file = File.createTempFile("review_", ".jpg", dir)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        if (bitmap !== decoded) bitmap.recycle()
        decoded.recycle()
        return Uri.fromFile(file)
    }

    /**
     * The file-system path of a file:// uri as made by getResizedImageUri.
     */
    fun getImagePath(context: Context, uri: Uri): String {
        return File(uri.path!!).absolutePath
    }
}
