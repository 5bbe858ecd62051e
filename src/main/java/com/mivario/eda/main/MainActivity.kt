/*
 * Hosts the app's five bottom-navigation tabs, switches between them by hiding and showing tagged
 * BasePageContainerFragment instances, and handles back presses, a Play flexible in-app update and
 * the Android 13+ notification permission. onCreate builds the views and result launchers, shows
 * the main tab on a fresh start and calls checkUpdates, and onResume checks once per instance for
 * an already downloaded update. The supportFragmentManager's primary navigation fragment marks the
 * current tab, and onBackPressed reads it, as does changeFragment. The SEND_RATING_KEY preference
 * decides whether a root back press shows the rating dialog or the press-twice-to-exit rule.
 */
package com.mivario.eda.main

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.mivario.eda.R
import com.mivario.eda.base.BasePageContainerFragment

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance and survives activity
         * recreation within the process; it holds the millisecond time of the last back press that
         * went through the press-twice check, and zero means there has been none yet.
         */
        private var backPressed: Long = 0
        /**
         * Set to true when the user answers "Да" or "Никогда" in the rating dialog; from then on a
         * back press at a tab root uses the double-press exit instead of the dialog.
         */
        const val SEND_RATING_KEY = "sendRating"
        const val IS_FIRST_LAUNCH = "isFirstLaunch"
    }

    lateinit var preferences: SharedPreferences

    lateinit var bottomNavigationView: BottomNavigationView

    /**
     * Each menu id maps to a page constant and a tag, and changeFragment uses the tag to reuse an
     * existing tab, so the new instance built here is only added the first time. Returning true
     * marks the item selected, and an unknown id returns false and leaves the selection unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val baseFragmentContainer = BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_MAIN)
                changeFragment(baseFragmentContainer, "main")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_category -> {
                val baseFragmentContainer = BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_CUISINES)
                changeFragment(baseFragmentContainer, "cuisines")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_search -> {
                val fragment = BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_SEARCH)
                changeFragment(fragment, "search")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_orders -> {
                val fragment = BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_MY_ORDERS)
                changeFragment(fragment, "my_orders")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_others -> {
                val fragment = BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_OTHER)
                changeFragment(fragment, "others")
                return@OnNavigationItemSelectedListener true
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    private val notificationManager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    private lateinit var appUpdateManager: AppUpdateManager
    private var appUpdateInfoTask: Task<AppUpdateInfo>? = null
    private lateinit var checkUpdateResultLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * Not saved in the Bundle, so each new instance checks again on its first onResume and later
     * resumes skip the check.
     */
    private var isUpdateChecked = false

    private var listener: InstallStateUpdatedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so the style overlay is in the theme
        // when the views are inflated.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        bottomNavigationView = findViewById(R.id.navigation)
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // After recreation the FragmentManager restores the tabs and the primary navigation
        // fragment itself, so calling changeFragment here would switch back to the main tab.
        if (savedInstanceState == null) {
            val baseFragmentContainer = BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_MAIN)
            changeFragment(baseFragmentContainer, "main")
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and
        // requestPermissionLauncher is only initialized inside this branch, so it must not be used
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                    if (!isGranted) {
                        Snackbar.make(findViewById<android.view.View>(android.R.id.content).rootView, "Для получения уведомлений, пожалуйста включите их в настройках приложения.", Snackbar.LENGTH_LONG).show()
                    }
                }
            if (!notificationManager.areNotificationsEnabled()) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Activity Result launchers have to be registered while the activity is being created,
        // before it reaches STARTED, which is why this happens in onCreate and not in
        // checkUpdates.
        checkUpdateResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK) {
                    Toast.makeText(this, "Обновление начато", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Обновление отменено", Toast.LENGTH_SHORT).show()
                }
            }
        checkUpdates()
    }

    override fun onResume() {
        super.onResume()
        if (!isUpdateChecked) {
            checkIfUpdateDownloaded()
        }
    }

    /**
     * Fetches fresh update info, so a flexible update that finished downloading while the app was
     * in the background still brings up the restart dialog. The flag is set at once, not in the
     * listener, so a failed or slow query still counts as checked.
     */
    private fun checkIfUpdateDownloaded() {
        val appUpdateInfo = appUpdateManager.appUpdateInfo

        appUpdateInfo.addOnSuccessListener { info ->
            val status = info.installStatus()
            if (status == InstallStatus.DOWNLOADED) {
                showUpdateCompleteNotification()
            }
        }

        isUpdateChecked = true
    }

    private fun checkUpdates() {
        // The flow starts only when an update is available and the FLEXIBLE type is allowed. The
        // install listener is registered right after it, so the DOWNLOADED state that comes later
        // opens the restart dialog.
        appUpdateInfoTask?.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        checkUpdateResultLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                    )
                    registerFlexibleUpdateListener()
                }
            }
        }
    }

    private fun registerFlexibleUpdateListener() {
        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateCompleteNotification()
            }
        }
        appUpdateManager.registerListener(listener!!)
    }

    private fun showUpdateCompleteNotification() {
        // Not cancelable, so the user has to pick one button. completeUpdate restarts the app to
        // install the update, while "Отменить" leaves the downloaded update pending for
        // checkIfUpdateDownloaded to offer in a later instance.
        AlertDialog.Builder(this)
            .setTitle("Обновление загружено")
            .setMessage("Перезапустите приложение, чтобы установить обновление.")
            .setPositiveButton("Перезапустить") { _, _ ->
                appUpdateManager.completeUpdate()
            }
            .setNegativeButton("Отменить") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Обновление отложено", Toast.LENGTH_SHORT).show()
            }
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The update manager was created from applicationContext and outlives the activity, so the
        // listener, which captures this activity, is removed here.
        listener?.let { appUpdateManager.unregisterListener(it) }
    }

    /**
     * Change the fragment
     */
    private fun changeFragment(fragment: Fragment, tagFragmentName: String) {

        val mFragmentManager = supportFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()

        // The primary navigation fragment is the tab shown now, and it is hidden rather than
        // removed so that its views and child back stack are kept.
        val currentFragment = mFragmentManager.primaryNavigationFragment
        if (currentFragment != null) {
            mFragmentTransaction.hide(currentFragment)
        }

        // Reusing the fragment found by tag keeps each tab's state, and the fragment passed in is
        // only added when no fragment with this tag exists.
        var fragmentTemp = mFragmentManager.findFragmentByTag(tagFragmentName)
        if (fragmentTemp == null) {
            fragmentTemp = fragment
            mFragmentTransaction.add(R.id.content_frame, fragmentTemp, tagFragmentName)
        } else {
            mFragmentTransaction.show(fragmentTemp)
        }

        // When the chosen tab is already the current one, its child back stack is popped back to
        // the tab's root page.
        if (currentFragment != null && currentFragment === fragmentTemp) {
            fragmentTemp.childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        mFragmentTransaction.setPrimaryNavigationFragment(fragmentTemp)
        mFragmentTransaction.setReorderingAllowed(true)
        // Committing synchronously means primaryNavigationFragment is updated before the next
        // navigation or back press reads it, and allowing state loss lets a tab switch go through
        // even after the state has been saved.
        mFragmentTransaction.commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        // Without a primary navigation fragment the default back handling runs.
        val currentFragment = supportFragmentManager.primaryNavigationFragment
        if (currentFragment != null) {
            val childFragmentManager = currentFragment.childFragmentManager
            // An empty child back stack means the current tab is on its root page, so the press
            // would leave the activity.
            if (childFragmentManager.backStackEntryCount == 0) {
                if (!preferences.getBoolean(SEND_RATING_KEY, false)) {
                    sendRatingApp()
                } else {
                    // Example: a first press at 10000 ms shows the toast and stores 10000. A
                    // second press at 11500 exits because 12000 > 11500, but a press at 12500 only
                    // shows the toast again and stores 12500.
                    if (backPressed + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed()
                    } else
                      Toast.makeText(
                          baseContext,
                          "Нажмите еще раз, чтобы выйти",
                          Toast.LENGTH_SHORT
                      ).show()
                    backPressed = System.currentTimeMillis()
                }
            } else {
                super.onBackPressed()
            }
        }
        else
            super.onBackPressed()
    }


    private fun sendRatingApp() {
        // Checks the key again, and if the rating is already settled the press just falls through
        // to the default back handling.
        if (!preferences.getBoolean(SEND_RATING_KEY, false)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Оценить приложение")
            builder.setMessage("Вам понравилось приложение? Хотите оставить свое мнение и оценку?")

            builder.setPositiveButton("Да") { _, _ ->
                preferences.edit().putBoolean(SEND_RATING_KEY, true).apply()
                // The market scheme opens the Play Store app, and if no activity handles it, the
                // ActivityNotFoundException branch opens the same page over the web.
                val uri = Uri.parse("market://details?id=$packageName")
                val rateAppIntent = Intent(Intent.ACTION_VIEW, uri)

                // NO_HISTORY, NEW_DOCUMENT and MULTIPLE_TASK open the store page in its own task,
                // and NO_HISTORY keeps it out of the history once the user leaves it.
                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(rateAppIntent)
                } catch (exception: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
            }

            // Stores the key so the dialog never shows again, then closes the activity as the back
            // press asked.
            builder.setNegativeButton("Никогда") { _, _ ->
                preferences.edit().putBoolean(SEND_RATING_KEY, true).apply()
                finish()
            }

            // Closes the activity without storing the key, so the next back press at a tab root
            // shows the dialog again.
            builder.setNeutralButton("Позже") { _, _ ->
                finish()
            }

            builder.show()
        } else {
            super.onBackPressed()
        }
    }

}
