/*
 * Holds request codes and permission groups for runtime permission requests, plus a check that
 * every listed permission is already granted.
 */
package com.mivario.eda.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

object Permissions {

    /**
     * Each group has its own request code, so a permission result callback can tell which group
     * was asked for.
     */
    val LOCATION_PERMISSION_REQUEST = 3749

    val STORAGE_PERMISSION_REQUEST = 3748

    val STORAGE_AND_CAMERA_PERMISSION_REQUEST = 3746

    val LOCATION_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    val STORAGE_PERMISSIONS = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    val STORAGE_AND_CAMERA_PERMISSION = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * READ_MEDIA_IMAGES exists from API 33 (Android 13), where it covers image reads in place of
     * the external-storage pair.
     */
    val STORAGE_PERMISSIONS_ANDROID13 = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
    )

    val STORAGE_AND_CAMERA_PERMISSION_ANDROID13 = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_MEDIA_IMAGES,
    )

    /**
     * Returns false at the first permission not granted to context; with no permissions passed,
     * the loop is skipped and the result is true.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (p in permissions) {
            if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
