package com.mivario.eda.base

import android.provider.Settings
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.mivario.eda.Backend
import com.mivario.eda.cart.controllers.CartController

/**
 * The app as a device holding its stored settings starts it: Robolectric picks this class for
 * EdaApp by its name. The device's ANDROID_ID and the stored API addresses (pointing at the stub
 * server on this machine) are in place before EdaApp.onCreate runs.
 */
class TestEdaApp : EdaApp() {
    override fun onCreate() {
        // Robolectric makes a new application for every test in the same JVM.
        FirebaseApp.clearInstancesForTest()
        Settings.System.putString(contentResolver, "android_id", "0123456789abcdef")
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString(API_ADDRESS, Backend.url + "/eda/200")
            .putString(API_AUTH_ADDRESS, Backend.url + "/users")
            .commit()
        super.onCreate()
        // A new process: a request the last test's looper dropped does not keep the cart busy.
        CartController.isWorking = false
    }
}
