/*
 * Sets up the application at startup and serves as a process-wide store of settings and identity
 * values kept in default shared preferences. On creation it activates YandexMetrica in every
 * process. Only in the main process does it then bind the companion to the context, copy the API
 * address, version code, guid, device id and city key into BaseController, and request a Firebase
 * token to register with the server. setContext must run before any companion method that reads
 * preferences or the account manager, because those lateinit fields throw until it is called.
 */
package com.mivario.eda.base

import android.accounts.Account
import android.accounts.AccountManager
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.pm.PackageInfoCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.geoposition.models.City
import com.mivario.eda.notifications.controllers.NotificationController
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import java.util.HashMap

import kotlin.random.Random

open class EdaApp : Application() {

    /**
     * The main process is named after the package, while secondary processes carry a suffix, so
     * only the main process matches here.
     */
    private fun isMainProcess(): Boolean = applicationContext.getProcessName() == applicationInfo.packageName

    private fun Context.getProcessName(): String {
        val pid = android.os.Process.myPid()
        val systemService = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null, and then the loop is skipped and the empty string falls
        // through, making isMainProcess false.
        systemService.runningAppProcesses?.forEach {
            if (it.pid == pid) return it.processName
        }
        return ""
    }

    override fun onCreate() {
        super.onCreate()

        // Metrics are activated before the process check, so every process reports, not just the
        // main one.
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(this, config)
        YandexMetrica.enableActivityAutoTracking(this)

        if (isMainProcess()) {
            // This must come first: each of the following getters reads sharedPreferences, which
            // setContext initialises.
            setContext(applicationContext)
            BaseController.BASE_URL = getCurrentAPIAddress()
            BaseController.appVersionCode = getAppVersion(applicationContext)
            BaseController.guid = getGuid()
            BaseController.deviceId = EdaApp.getDeviceId()
            BaseController.city = getSavedCity().key
            AUTH_URL = getCurrentAuthUrl()

            // init Firebase
            FirebaseApp.initializeApp(this)
            // The token arrives asynchronously, so the BaseController fields above are already set
            // before this callback runs.
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.w("TOKEN", "Firebase token is not received!")
                            return@OnCompleteListener
                        }
                        // A successful task with a null result sends nothing.
                        task.result?.let { token ->
                            sendTokenOnServer(token)
                            Log.i("TOKEN", "Firebase token is received")
                        }
                    }
                )
        }
    }

    companion object {

        /**
         * Set only in onCreate of the main process; reading it in any other process throws.
         */
        lateinit var AUTH_URL: String
        const val API_ADDRESS = "api_address_61"
        const val API_AUTH_ADDRESS = "api_auth_address"
        const val CITY_KEY = "city"
        const val CITY_NAME = "cityName"
        const val GUID = "guid"
        private lateinit var context: Context
        private lateinit var mAccountManager: AccountManager
        private lateinit var sharedPreferences: SharedPreferences

        fun setContext(context: Context) {
            this.context = context
            mAccountManager = AccountManager.get(context)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        }

        fun saveCity(city: City) {
            val editor = sharedPreferences.edit()
            editor.putString(CITY_KEY, city.key)
            editor.putString(CITY_NAME, city.name)
            editor.apply()
        }

        fun getSavedCity(): City {
            // The default city is returned unless both the key and the name were saved, so a
            // half-saved city never mixes with the default.
            var city = City("ys", "Южно-Сахалинск")
            if (sharedPreferences.contains(CITY_KEY) && sharedPreferences.contains(CITY_NAME)) {
                city.key = sharedPreferences.getString(CITY_KEY, "")!!
                city.name = sharedPreferences.getString(CITY_NAME, "")!!
            }
            return city
        }

        fun getCurrentAPIAddress(): String {
            return sharedPreferences.getString(API_ADDRESS, "https://service.example/eda/200")!!
        }

        fun getCurrentAuthUrl(): String {
            return sharedPreferences.getString(API_AUTH_ADDRESS, "https://service.example/users")!!
        }

        fun getCurrentAccount(): Account {
            // Throws when no account of this type exists, so call isAccountExists first; with
            // several accounts only the first is used.
            return mAccountManager.getAccountsByType(EdaAccount.TYPE)[0]
        }

        fun isAccountExists(): Boolean {
            val accounts = mAccountManager.getAccountsByType(EdaAccount.TYPE)
            return accounts.isNotEmpty()
        }

        fun getAppVersion(context: Context): Int {
            return try {
                // The long version code keeps the major version in its upper 32 bits, and toInt
                // keeps the lower 32, which is the plain versionCode.
                PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
            } catch (e: Exception) {
                throw RuntimeException("Could not get package name: $e")
            }
        }

        fun getAppVersionName(context: Context, cls: Class<*>): String? {
            return try {
                val component = ComponentName(context, cls.javaClass)
                val packageInfo = context.packageManager.getPackageInfo(component.packageName, 0)
                String.format("%s (build %s)", packageInfo.versionName, packageInfo.versionCode)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        fun sendTokenOnServer(token: String) {
            val params = HashMap<String, String>()
            params["token"] = token
            // Each listener removes itself on success or failure, so it reacts to only one request
            // and does not pile up across token refreshes.
            NotificationController.registerListener(object : DataLoadListener {
                override fun onStarted(controller: BaseController<*, *>) {
                    Log.i("NotificationPushService", "Отправляю токен")
                }

                override fun onSucceeded(controller: BaseController<*, *>) {
                    controller.unregisteredListener(this)
                    Log.i("NotificationPushService", controller.getResult().toString())
                }

                override fun onFailed(controller: BaseController<*, *>) {
                    controller.unregisteredListener(this)
                    Log.e("NotificationPushService", controller.errorMessage!!)
                }
            }).registerNewToken(params)
        }

        @Suppress("MagicNumber")
        private fun getRandomString(length: Int) : String {
            val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            // Each position picks uniformly from the 62 letters and digits, so length 48 gives a
            // 48-character string.
            return (1..length)
                .map { i -> Random.nextInt(0, charPool.size) }
                .map(charPool::get)
                .joinToString("");
        }

        fun getGuid(): String {
            // An empty or blank stored value counts as missing, so a new guid is generated and
            // saved only on first use.
            var guid = sharedPreferences.getString(GUID, "")!!
            if (guid.isBlank()) {
                guid = getRandomString(48)
                // commit writes synchronously, so the guid is on disk before it is handed to
                // BaseController.
                sharedPreferences.edit().putString(GUID, guid).commit()
            }
            return guid
        }

        // reversed ANDROID_ID followed by the device model
        fun getDeviceId(): String {
            val key = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // For example, a key "ab12" on model "X" gives "21ba(X)".
            return StringBuffer(key).reverse().toString() + "(" + Build.MODEL + ")"
        }
    }
}
