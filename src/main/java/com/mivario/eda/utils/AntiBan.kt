/*
 * Helpers for switching the app's API host. checkUrl opens a blocking connection and reports
 * success only for HTTP 200. isOnline asks the connectivity service whether a network is active.
 * setNewBaseEndpoint rewrites the global base and auth URLs and saves them to default shared
 * preferences. checkUrl does network I/O on the calling thread, so it is run from a worker thread,
 * as in RetryButton.
 */
package com.mivario.eda.utils

import android.content.Context
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.Log
import java.net.HttpURLConnection
import java.net.URL

object AntiBan {
    private const val TAG = "AntiBan"

    /**
     * Проверка, доступен ли URL
     */
    fun checkUrl(url: String): Boolean {
        var con: HttpURLConnection? = null
        // Any failure ends in false, such as a malformed URL, a network error, or the exception
        // Android raises for network use on the main thread; codes like 204 or 404 also give
        // false.
        try {
            val u = URL(url)
            con = u.openConnection() as HttpURLConnection
            if (con.responseCode == 200) {
                return true
            }
        } catch (e: Exception) {
        } finally {
            con?.disconnect()
        }
        return false
    }

    /**
     * Проверка, подключен ли телефон к Интернету
     */
    fun isOnline(context: Context): Boolean {
        val connMgr = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    fun setNewBaseEndpoint(endpoint: String, context: Context) {
        // The globals change before they are saved, so later requests use the new host at once;
        // for example endpoint E gives base E/eda/200 and auth E/users.
        BaseController.BASE_URL = "$endpoint/eda/200"
        EdaApp.AUTH_URL = "$endpoint/users"

        // Сохраняем новые адреса
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("api_address_61", BaseController.BASE_URL)
                .commit()
        // commit writes synchronously and blocks the calling thread until the value is stored.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("api_auth_address", EdaApp.AUTH_URL)
                .commit()

        Log.i(TAG, "NEW_API_ENDPOINT = %s".format(BaseController.BASE_URL))
        Log.i(TAG, "NEW_API_AUTH_ENDPOINT = %s".format(EdaApp.AUTH_URL))
    }
}
