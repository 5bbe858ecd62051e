/*
 * Starts MainActivity under Robolectric and checks two side effects of start-up. An in-app update
 * query that fails without a Play Store leaves no dialog, no started activity and the activity
 * still running. Opening the home tab and the category tab each records a view event with
 * YandexMetrica.
 */
package com.mivario.eda.analytics

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallException
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.place.page
import com.mivario.eda.cuisines.CuisinesListFragment
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateAndAnalyticsTest {

    @Test
    fun updateCheckEndsQuietlyWithoutStore() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.page("main") is MainPageFragment }
        // the same query the activity made: with no Play Store on the device it fails
        val info = AppUpdateManagerFactory.create(RuntimeEnvironment.getApplication()).appUpdateInfo
        // Querying again gives the outcome the activity got; if the type differs, the exception's
        // text is the failure message.
        Backend.waitUntil { info.isComplete }
        assertTrue(info.exception.toString(), info.exception is InstallException)
        // A condition that is already true still idles the main looper once, so whatever the
        // failure posted runs before the checks.
        Backend.waitUntil { true }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun screensReportTheirEventsToAppMetrica() {
        // Events are recorded across the JVM's tests, so earlier ones are cleared first.
        YandexMetrica.events.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.page("main") is MainPageFragment }
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_category
        Backend.waitUntil { activity.page("cuisines") is CuisinesListFragment }
        val events = YandexMetrica.events.map { it.name to it.attributes }
        // Each page event carries the attribute Просмотр with an empty value.
        assertTrue(events.toString(), events.contains(Analytics.EVENT_MAIN_PAGE to mapOf("Просмотр" to "")))
        assertTrue(events.toString(), events.contains(Analytics.EVENT_CATEGORIES_PAGE to mapOf("Просмотр" to "")))
        assertEquals("YOUR_APPMETRICA_API_KEY", YandexMetrica.config!!.apiKey)
    }
}
