/*
 * Checks the city dialog on the home page: on first launch it is already open, and later it opens
 * from the city name. Each choice is checked three ways: the last change_city request, the saved
 * preferences, and a main/index reload that carries the new hc code. cityRow waits until the
 * dialog lists the server's three cities before it reads any row. settle lets the main looper run
 * for 100 ms so that the RecyclerView can lay out its children. The second test checks that a full
 * stop/restart cycle and a recreation each leave exactly one dialog.
 */
package com.mivario.eda.geoposition

import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CityDialogTest {

    /**
     * Advances the main looper by 100 ms, running the posted work and layout passes that the row
     * lookups depend on.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Waits for the open city dialog to list the server's cities and returns the row of [name]. */
    private fun MainPageFragment.cityRow(name: String): TextView {
        // The dialog is looked up again inside the wait, because it sits under the "city_dialog"
        // tag in the home fragment's child manager and may not exist yet.
        var dialog: CityDialogFragment? = null
        Backend.waitUntil {
            dialog = childFragmentManager.findFragmentByTag("city_dialog") as? CityDialogFragment
            dialog?.dialog?.findViewById<RecyclerView>(R.id.city_list)?.adapter?.itemCount == 3
        }
        settle()
        // Only laid-out children are searched, so the wanted city must be a visible row; first
        // throws if no row matches.
        val list = dialog!!.dialog!!.findViewById<RecyclerView>(R.id.city_list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.city_name) }
            .first { it.text.toString() == name }
    }

    /**
     * True once the server has seen a main/index request with this hc code and the home flipper
     * shows child 1, its sections.
     */
    private fun homeLoadedFor(home: MainPageFragment, city: String) = Backend.server.requests
        .any { it.path.endsWith("/main/index") && it.hc == city } &&
        home.requireView().findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1

    @Test
    fun cityIsChosenOnFirstLaunchAndFromTheCityName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var home: MainPageFragment? = null
        Backend.waitUntil {
            home = activity.supportFragmentManager.findFragmentByTag("main")?.childFragmentManager
                ?.findFragmentById(R.id.content_frame) as? MainPageFragment
            home?.view?.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild == 1
        }
        val page = home!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        // first launch: the dialog is open; the saved (default) city is bold
        assertEquals(Typeface.BOLD, page.cityRow("Южно-Сахалинск").typeface?.style ?: 0)
        (page.cityRow("Хабаровск").parent as View).performClick()
        // Clicking the row's parent selects the city; the test then waits for the home page to
        // reload for "kh".
        Backend.waitUntil { homeLoadedFor(page, "kh") }
        assertEquals("kh", Backend.server.requests.last { it.path.endsWith("/geo/change_city") }.p("city"))
        // The city code is stored under "city", and isFirstLaunch is stored as false; true is its
        // default here, so a missing key fails the check.
        assertEquals("kh", prefs.getString("city", null))
        assertFalse(prefs.getBoolean("isFirstLaunch", true))
        assertEquals("Хабаровск", page.requireView().findViewById<TextView>(R.id.city_name).text.toString())

        // later: from the city name
        page.requireView().findViewById<View>(R.id.city_name).performClick()
        (page.cityRow("Владивосток").parent as View).performClick()
        // The shown name changes at once, before the reload is waited for.
        assertEquals("Владивосток", page.requireView().findViewById<TextView>(R.id.city_name).text.toString())
        Backend.waitUntil { homeLoadedFor(page, "vl") }
        assertEquals("vl", Backend.server.requests.last { it.path.endsWith("/geo/change_city") }.p("city"))
        // Unlike the first choice, this one also checks the name stored under "cityName".
        assertEquals("Владивосток", prefs.getString("cityName", null))
    }

    @Test
    fun firstLaunchDialogStaysOneAcrossAStopAndARecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Looks up the home fragment again on every call, since recreate replaces the activity and
        // its fragments.
        fun home() = controller.get().supportFragmentManager.findFragmentByTag("main")!!.childFragmentManager
            .findFragmentById(R.id.content_frame) as MainPageFragment
        fun dialogs() = home().childFragmentManager.fragments.count { it is CityDialogFragment }
        settle()
        // A full pause, stop, restart, start and resume cycle must not add a second dialog.
        controller.pause().stop().restart().start().resume()
        settle()
        assertEquals(1, dialogs())
        // After recreation the dialogs are counted through the new activity's home fragment and
        // must still number 1.
        controller.recreate()
        settle()
        assertEquals(1, dialogs())
        (home().cityRow("Хабаровск").parent as View).performClick()
        Backend.waitUntil { homeLoadedFor(home(), "kh") }
        // Choosing a city in the restored dialog is what clears the first-launch flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("isFirstLaunch", true))
    }
}
