/*
 * Robolectric tests that drive the search tab of `MainActivity` against the local `Backend` and
 * check rows, clicks and the requests the server recorded. The `search` helper starts the activity
 * and switches the bottom navigation to search. It waits for the start page, opens the suggestion
 * page, types the query and fires the IME search action. It then returns the activity with the
 * all-results page once that page's flipper has left child 0. As the assertions read them, flipper
 * child 1 shows results, 2 an error and 3 an empty result. `BaseController.BASE_URL` and
 * `BaseController.city` are static state, so a test that changes them changes them for the code it
 * then drives.
 */
package com.mivario.eda.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.main.MainActivity
import com.mivario.eda.place.PlaceDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Runs the main looper tasks that fall due within 100 ms of virtual time. Work that views
     * post, such as binding rows after a scroll, is then done before the next read.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * The search tab is the fragment tagged "search". Its child manager holds the current search
     * page in `content_frame`. This gives whichever page is shown (suggestions, all results or one
     * type), or null before the tab exists.
     */
    private fun MainActivity.page(): Fragment? = supportFragmentManager.findFragmentByTag("search")
        ?.childFragmentManager?.findFragmentById(R.id.content_frame)
    /**
     * Index of the page's `ViewFlipper` child now on screen, which the tests compare with 0 to 3.
     */
    private fun Fragment.flipper() = requireView().findViewById<ViewFlipper>(R.id.flipper).displayedChild
    private fun Fragment.list() = requireView().findViewById<RecyclerView>(R.id.search_result)
    /**
     * A `RecyclerView` binds only rows near the screen, so this scrolls and settles first. The
     * `!!` throws if no holder is bound at that position even then.
     */
    private fun RecyclerView.rowAt(position: Int): View {
        scrollToPosition(position); settle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the search tab, types [query] into the suggestion page (waiting for [hints] rows) and runs the search action. */
    private fun search(query: String, hints: Int? = null, before: () -> Unit = {}): Pair<MainActivity, SearchResultAllFragment> {
        // `setup()` takes the activity through create, start and resume, so its views exist before
        // the navigation item is selected.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_search
        // The search field is on `SearchFragment`, so this waits for its view to exist and for its
        // flipper to show child 1, the loaded start page.
        Backend.waitUntil { (activity.page() as? SearchFragment)?.let { it.view != null && it.flipper() == 1 } == true }
        activity.page()!!.requireView().findViewById<View>(R.id.search_field).performClick()
        Backend.waitUntil { activity.page() is SearchSuggestionFragment }
        val input = activity.page()!!.requireView().findViewById<EditText>(R.id.search_input)
        input.setText(query)
        val suggestions = activity.page()!!.requireView().findViewById<RecyclerView>(R.id.suggestion_list)
        // With `hints` given, this waits for the suggestion list to hold that many rows and for a
        // hints request carrying exactly this query. That way, rows from a shorter, partly typed
        // text cannot end the wait; for example, "о" waits for 10 rows.
        if (hints != null) Backend.waitUntil { suggestions.adapter!!.itemCount == hints &&
            Backend.server.requests.any { it.path.endsWith("/search/hints/") && it.p("q") == query } }
        // `before` runs after typing but before the search action, so a change it makes, such as a
        // dead `BASE_URL`, hits the search request and not the suggestions.
        before()
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Ends once the result page shows anything but child 0, whether results, error or empty.
        // Each caller asserts which one.
        Backend.waitUntil { (activity.page() as? SearchResultAllFragment)?.let { it.view != null && it.flipper() != 0 } == true }
        return activity to activity.page() as SearchResultAllFragment
    }

    @Test
    fun searchSuggestsFindsAllAndPagesOneTypeToTheEnd() {
        val (activity, all) = search("о", hints = 10)
        assertEquals(1, all.flipper())
        val list = all.list()
        // places header, 3 places, dishes header, 4 of 17 dishes, "show all"
        assertEquals(9, list.adapter!!.itemCount)
        // Row 0 is the places header, so row 1 is the first place.
        assertEquals("Sushi Master", list.rowAt(1).findViewById<TextView>(R.id.place_name).text.toString())
        list.rowAt(1).performClick()
        assertEquals(PlaceDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Row 8 is the last of the 9 rows, the "show all" footer. Its label carries the dish
        // total, 17.
        val showAll = list.rowAt(8).findViewById<TextView>(R.id.divider_button)
        assertEquals("Показать все (17)", showAll.text.toString())
        showAll.performClick()

        Backend.waitUntil { (activity.page() as? SearchResultTypeFragment)?.view != null }
        val dishes = (activity.page() as SearchResultTypeFragment).list()
        Backend.waitUntil { dishes.adapter!!.itemCount >= 10 }
        // Scrolling to the last loaded row is what makes the list ask for its next page. The wait
        // below then expects all 17 dishes.
        dishes.scrollToPosition(dishes.adapter!!.itemCount - 1); settle()
        Backend.waitUntil { dishes.adapter!!.itemCount == 17 }
        // A second scroll to the end, with 200 ms of real time and settling, gives a third page
        // request time to appear. The asserts then show that none was made.
        dishes.scrollToPosition(16); settle(); Thread.sleep(200); settle()
        assertEquals(17, dishes.adapter!!.itemCount)
        val pages = Backend.server.requests.filter { it.path.contains("/search/dishes") && it.p("q") == "о" }
        // Exactly two dish pages with offsets 0 and 10 means pages of 10, and no request at offset
        // 20 once 17 of 17 were loaded.
        assertEquals(listOf("0", "10"), pages.map { it.p("offset") })
        dishes.rowAt(16).performClick()
        assertEquals(DishDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyResultShowsEmptyPage_failureShowsErrorAndRetryLoads() {
        // A query with no matches, and 0 hints, leaves the result page on child 3.
        assertEquals(3, search("щщщ", hints = 0).second.flipper())

        val (_, failed) = search("пицц") { BaseController.BASE_URL = "http://127.0.0.1:1/eda/200" } // nothing listens there
        assertEquals(2, failed.flipper())
        assertEquals(BaseController.CONTENT_ERROR_TEXT, failed.requireView().findViewById<TextView>(R.id.error_text).text.toString())
        // `BASE_URL` is pointed back at the backend before retry, so the retry loads from a live
        // server and the page reaches child 1.
        BaseController.BASE_URL = Backend.url + "/eda/200"
        failed.requireView().findViewById<View>(R.id.retry_button).performClick()
        Backend.waitUntil { failed.flipper() == 1 }
    }

    @Test
    fun aQueryWithAnAmpersandReachesTheServerWhole() {
        val query = "суши & роллы"
        search(query, hints = 0)
        // The q parameter the server read from the last all-results request must equal the whole
        // query. This shows the "&" was encoded and did not split the parameter.
        assertEquals(query, Backend.server.requests.last { it.path.contains("/search/all") }.p("q"))
    }

    @Test
    fun cityChangeReplacesTheShownRows() {
        val (activity, all) = search("десерт")
        assertEquals("Pizza House", all.list().rowAt(1).findViewById<TextView>(R.id.place_name).text.toString())
        // `BaseController.city` is set before the broadcast, so the reload the broadcast triggers
        // sends "kh" as the hc value.
        BaseController.city = "kh"
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("city_changed"))
        // Waits for a new all-results request for the new city and for content to be shown again.
        // Only then is the first place row compared.
        Backend.waitUntil { Backend.server.requests.any { it.path.contains("/search/all") && it.hc == "kh" } && all.flipper() == 1 }
        assertEquals("Блинная у Маши", all.list().rowAt(1).findViewById<TextView>(R.id.place_name).text.toString())
    }
}
