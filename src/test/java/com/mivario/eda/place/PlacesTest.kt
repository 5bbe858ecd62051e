/*
 * Robolectric tests that start MainActivity against the Backend stub server and check the place
 * lists of the cuisines, others and home tabs and of PlacesNewActivity. The shared helpers advance
 * the main looper until a condition holds, find the page on top of a tab, force a layout so every
 * row has a holder, perform the pull gesture and cut the server off. A test always waits for the
 * flipper or the adapter to change before reading rows, since replies arrive through the looper.
 */
package com.mivario.eda.place

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Helpers shared by the place, dish, cuisines and discounts tests.
internal fun waitFor(done: () -> Boolean) =
    Backend.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

/**
 * The tab's host fragment is found by its tag, and the page on top of that tab's stack is whatever
 * its child manager holds in content_frame.
 */
internal fun MainActivity.page(tag: String): Fragment? =
    supportFragmentManager.findFragmentByTag(tag)?.childFragmentManager?.findFragmentById(R.id.content_frame)

/**
 * Setting the selected item switches tabs as a tap on the bottom bar would.
 */
internal fun mainAt(tab: Int): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
    return activity
}

/** Lays the list out tall enough for every row to get a holder. */
internal fun RecyclerView.row(i: Int): View? {
    // Measured and laid out on every call, so a just-replaced adapter has its holders before the
    // lookup; a position still not laid out gives null.
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
    return findViewHolderForAdapterPosition(i)?.itemView
}

/**
 * Rows without such a TextView are dropped, so the result can be shorter than itemCount; a count
 * header yields a single text while the place rows are skipped.
 */
internal fun RecyclerView.texts(id: Int): List<String> =
    (0 until (adapter?.itemCount ?: 0)).mapNotNull { row(it)?.findViewById<TextView>(id)?.text?.toString() }

/**
 * Throws NoSuchElementException when no row shows exactly that text.
 */
internal fun RecyclerView.rowWith(id: Int, text: String): View =
    (0 until adapter!!.itemCount).mapNotNull { row(it) }.first { it.findViewById<TextView>(id)?.text?.toString() == text }

/** What the user's pull gesture does. */
internal fun SwipeRefreshLayout.pull() {
    // Set first as the gesture does, so a test can wait for the screen's own code to clear it.
    isRefreshing = true
    // The listener is private inside SwipeRefreshLayout, so it is read by reflection and called
    // directly.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Runs [block] while the server cannot be reached. */
internal fun offline(block: () -> Unit) {
    val url = BaseController.BASE_URL
    // Nothing listens on port 1 of the loopback, so every request fails at once; finally restores
    // the address even when the block throws.
    BaseController.BASE_URL = "http://127.0.0.1:1"
    try { block() } finally { BaseController.BASE_URL = url }
}

/**
 * Index of the shown flipper child; 1 is the list on these screens.
 */
internal fun View.flipped() = findViewById<ViewFlipper>(R.id.flipper).displayedChild

@RunWith(RobolectricTestRunner::class)
class PlacesTest {

    /**
     * Taps the cuisine's tile and waits until a PlacesListFragment has replaced the grid in the
     * same tab and shows its list.
     */
    private fun openCuisine(name: String): Pair<MainActivity, PlacesListFragment> {
        val activity = mainAt(R.id.navigation_category)
        waitFor { activity.page("cuisines")?.view?.findViewById<RecyclerView>(R.id.list)?.adapter != null }
        activity.page("cuisines")!!.requireView().findViewById<RecyclerView>(R.id.list).rowWith(R.id.title, name).performClick()
        waitFor { (activity.page("cuisines") as? PlacesListFragment)?.view?.flipped() == 1 }
        return activity to activity.page("cuisines") as PlacesListFragment
    }

    private val PlacesListFragment.names get() = requireView().findViewById<RecyclerView>(R.id.places_list).texts(R.id.place_name)

    @Test
    fun placesOfACuisineSortAndKeepTheCardFilter() {
        val (_, page) = openCuisine("Русская кухня")
        // Compared as sets, since the first load's order depends on the server's sorting.
        assertEquals(setOf("Burger Lab", "Столовая №1"), page.names.toSet())
        val view = page.requireView()
        // The names are read without waiting, so the card filter works on the rows already loaded.
        view.findViewById<CheckBox>(R.id.filter_pay_for_card).performClick()
        assertEquals(listOf("Burger Lab"), page.names)
        // Only the count row has items_count, hence single.
        assertEquals("1 заведение", view.findViewById<RecyclerView>(R.id.places_list).texts(R.id.items_count).single())

        val list = view.findViewById<RecyclerView>(R.id.places_list)
        // Sorting asks the server again and installs a new adapter; waiting for the reference to
        // change marks the reply's arrival.
        val before = list.adapter
        view.findViewById<RadioButton>(R.id.sort_by_name).performClick()
        waitFor { list.adapter !== before }
        // The cuisine's id, 4 in the stub data, and the new sorting are in the request.
        assertTrue(Backend.server.paths().any { it.endsWith("/places/list_by_cuisine?cuisine_id=4&sorting=name") })
        // The card filter still holds on the reloaded list.
        assertEquals(listOf("Burger Lab"), page.names)
        view.findViewById<CheckBox>(R.id.filter_pay_for_card).performClick()
        assertEquals(listOf("Burger Lab", "Столовая №1"), page.names)
    }

    @Test
    fun placesByRatingFromOtherTabHomeExpandAndNewPlaces() {
        val activity = mainAt(R.id.navigation_others)
        waitFor { activity.page("others")?.view != null }
        activity.page("others")!!.requireView().findViewById<RecyclerView>(R.id.sections_list)
            .rowWith(R.id.section_name, "Рейтинг заведений").performClick()
        waitFor { (activity.page("others") as? PlacesListByRatingFragment)?.view?.flipped() == 1 }
        val byRating = activity.page("others")!!.requireView().findViewById<RecyclerView>(R.id.places_by_rating)
        assertEquals(setOf("Sushi Master", "Pizza House", "Burger Lab", "Столовая №1"), byRating.texts(R.id.place_name).toSet())
        // Ratings are shown with a decimal comma, so "4,5" becomes 4.5 before comparing.
        val ratings = byRating.texts(R.id.place_rating).map { it.replace(',', '.').toDouble() }
        assertEquals(ratings.sortedDescending(), ratings)

        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        waitFor { activity.page("main")?.view?.flipped() == 1 }
        val sections = activity.page("main")!!.requireView().findViewById<RecyclerView>(R.id.sections_list)
        // The section's expand button opens the full rating list inside the home tab.
        sections.rowWith(R.id.title, "Лучшие по рейтингу").findViewById<View>(R.id.expand_button_layout).performClick()
        waitFor { (activity.page("main") as? PlacesListByRatingFragment)?.view?.flipped() == 1 }
        assertTrue(Backend.server.paths().any { it.endsWith("/places/list_by_rating?sorting=rating") })
        assertEquals(4, activity.page("main")!!.requireView().findViewById<RecyclerView>(R.id.places_by_rating).adapter!!.itemCount)

        val news = Robolectric.buildActivity(PlacesNewActivity::class.java).setup().get()
        val newsList = news.findViewById<RecyclerView>(R.id.places_by_rating)
        waitFor { newsList.adapter != null }
        assertEquals(listOf("Pizza House"), newsList.texts(R.id.place_name))
        newsList.row(0)!!.performClick()
        // Robolectric records the started intent instead of opening the place screen.
        val open = shadowOf(news).nextStartedActivity
        assertEquals(PlaceDetailsActivity::class.java.name, open.component!!.className)
        assertEquals("1", open.getStringExtra("place_id"))
    }

    @Test
    fun placeListsStopTheSpinnerWhenARefreshFails() {
        val (_, cuisinePlaces) = openCuisine("Пицца")
        val news = Robolectric.buildActivity(PlacesNewActivity::class.java).setup().get()
        waitFor { news.findViewById<RecyclerView>(R.id.places_by_rating).adapter != null }
        // The same check for the cuisine's places and for PlacesNewActivity's content.
        for (root in listOf(cuisinePlaces.requireView(), news.findViewById(R.id.content_frame))) {
            val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
            offline {
                swipe.pull()
                // The failed reply must stop the spinner even though nothing is reloaded.
                waitFor { !swipe.isRefreshing }
            }
            // The list shown before the pull stays up, not the error page.
            assertEquals(1, root.flipped())
        }
    }
}
