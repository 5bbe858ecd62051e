/*
 * Starts MainActivity against the test Backend and checks the shell around the tabs. Each bottom
 * navigation item must bring up its page fragment under its tag. Back at the home root asks for a
 * rating the first time, and on a later start it takes two presses to exit. The guid and the city
 * must survive a new application onCreate and be sent with requests. activity.page(tag) is the
 * shared lookup after every switch.
 */
package com.mivario.eda.main

import android.app.AlertDialog
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.place.page
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cuisines.CuisinesListFragment
import com.mivario.eda.orders.OrdersListFragment
import com.mivario.eda.other.SectionsMenuFragment
import com.mivario.eda.geoposition.models.City
import com.mivario.eda.search.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAndEachTabOpensItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.page("main") is MainPageFragment }
        val home = activity.page("main")!!
        // With nothing saved, the home page shows Южно-Сахалинск.
        assertEquals("Южно-Сахалинск", home.requireView().findViewById<TextView>(R.id.city_name).text.toString())

        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // Each triple holds a menu item, the tag its page is found by, and the class expected
        // under that tag; home comes last, so the loop ends back on it.
        val tabs = listOf(
            Triple(R.id.navigation_category, "cuisines", CuisinesListFragment::class.java),
            Triple(R.id.navigation_search, "search", SearchFragment::class.java),
            Triple(R.id.navigation_orders, "my_orders", OrdersListFragment::class.java),
            Triple(R.id.navigation_others, "others", SectionsMenuFragment::class.java),
            Triple(R.id.navigation_home, "main", MainPageFragment::class.java))
        for ((item, tag, page) in tabs) {
            navigation.selectedItemId = item
            Backend.waitUntil { page.isInstance(activity.page(tag)) }
            // isVisible checks that the page is actually shown, not only held by the fragment
            // manager.
            assertTrue(activity.page(tag)!!.isVisible)
        }
    }

    @Test
    fun backAtTabRootAsksForRatingThenExitsOnSecondPress() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { first.page("main") is MainPageFragment }
        // The first back press at the root opens the "Оценить приложение" dialog.
        first.onBackPressed()
        val rating = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Оценить приложение", shadowOf(rating).title.toString())
        // Declining still finishes the activity and stores SEND_RATING_KEY as true.
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Backend.waitUntil { first.isFinishing }
        assertTrue(first.preferences.getBoolean(MainActivity.SEND_RATING_KEY, false))

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { second.page("main") is MainPageFragment }
        second.onBackPressed()
        // With the rating already handled, the first press only shows the toast and the activity
        // keeps running.
        assertEquals("Нажмите еще раз, чтобы выйти", ShadowToast.getTextOfLatestToast())
        assertFalse(second.isFinishing)
        second.onBackPressed()
        assertTrue(second.isFinishing)
    }

    @Test
    fun guidAndCityAreKeptAcrossStartsAndSentWithRequests() {
        val guid = BaseController.guid
        // The guid is 48 characters long.
        assertEquals(48, guid.length)
        EdaApp.saveCity(City("kh", "Хабаровск"))
        // Overwriting the guid in memory lets the check below show that onCreate reads the saved
        // guid back.
        BaseController.guid = "other"
        RuntimeEnvironment.getApplication().onCreate() // the next start of the process
        assertEquals(guid, BaseController.guid)
        assertEquals("kh", BaseController.city)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Requests from a fresh activity carry both the restored guid and hc "kh".
        Backend.waitUntil { Backend.server.requests.any { it.path.endsWith("/main/index") && it.guid == guid && it.hc == "kh" } }
        Backend.waitUntil { activity.page("main") is MainPageFragment }
        assertEquals("Хабаровск", activity.page("main")!!.requireView().findViewById<TextView>(R.id.city_name).text.toString())
    }
}
