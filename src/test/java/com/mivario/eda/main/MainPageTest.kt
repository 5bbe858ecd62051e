/*
 * Tests the home page of MainActivity against the test Backend: its server sections,
 * pull-to-refresh, section expansion, advert pages, the pending-refresh flag and the error
 * screens. The helpers reach the current tab page through the child manager of the "main"
 * container. mainIndexCount counts main/index requests, so each reload is checked as a difference
 * from an earlier count. The flipper's displayedChild tells the page state: 1 means sections are
 * shown and 2 means the error view. The error test points BaseController.BASE_URL at a local
 * HttpServer whose reply changes for each case, and it restores the Backend URL before the final
 * retry.
 */
package com.mivario.eda.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesListByRatingFragment
import com.mivario.eda.place.row
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainPageTest {

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * The "main" fragment holds the tab pages; page() is whichever page sits in content_frame
     * right now.
     */
    private fun MainActivity.container() = supportFragmentManager.findFragmentByTag("main")!!
    private fun MainActivity.page() = container().childFragmentManager.findFragmentById(R.id.content_frame)
    private fun MainActivity.homeShown() = (page() as? MainPageFragment)?.view?.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild == 1
    /**
     * Counts GET requests whose path starts with the main index under /eda/200, whatever query
     * follows.
     */
    private fun mainIndexCount() = Backend.server.paths().count { it.startsWith("GET /eda/200/main/index") }

    /** Starts the app and waits until the home page shows its sections. */
    private fun startHome(): Pair<MainActivity, MainPageFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.homeShown() }
        // Gives layout one 100 ms pass so that rows can be read right after startHome returns.
        settle()
        return activity to activity.page() as MainPageFragment
    }

    @Test
    fun homePageShowsServerSectionsRefreshesAndExpands() {
        val (activity, home) = startHome()
        val list = home.requireView().findViewById<RecyclerView>(R.id.sections_list)
        // advert, cuisines, discounted dishes, new places, places by rating, social links of "ys"
        assertEquals(6, list.adapter!!.itemCount)

        // The refresh below must add exactly one index request to this count.
        val before = mainIndexCount()
        // SwipeRefreshLayout.setRefreshing does not call the listener, so the private mListener is
        // read by reflection and onRefresh is called the way a swipe would call it.
        val swipe = home.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits for the one extra request and for the flipper to return to its sections.
        Backend.waitUntil { mainIndexCount() == before + 1 && home.requireView().findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }

        // "Новые заведения" (position 3) expands into the places list with its parameters
        val row = list.row(3)!!
        assertEquals("Новые заведения", row.findViewById<TextView>(R.id.title).text.toString())
        row.findViewById<View>(R.id.expand_button_layout).performClick()
        // Expanding swaps the page in content_frame for PlacesListByRatingFragment.
        Backend.waitUntil { activity.page() is PlacesListByRatingFragment }
    }

    @Test
    fun advertButtonLogsFollowerAndOpensPlace_labelShowsOwnerAndToken() {
        val (activity, _) = startHome()
        // Advert fragments sit in the container's child manager; the one titled "Пепперони −20%"
        // is picked by its text.
        val advert = activity.container().childFragmentManager.fragments.filterIsInstance<AdvertPageFragment>()
            .first { it.view?.findViewById<TextView>(R.id.title)?.text == "Пепперони −20%" }
        val view = advert.requireView()
        view.findViewById<View>(R.id.advert_btn).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The advert button starts PlaceDetailsActivity with place_id "1", and the server must
        // then receive log_follower with post_id "1".
        assertEquals(PlaceDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("place_id"))
        Backend.waitUntil { Backend.server.requests.any { it.path.endsWith("/news/log_follower") && it.p("post_id") == "1" } }

        view.findViewById<View>(R.id.adv_label).performClick()
        // Tapping the label shows adv_info and hides adv_layout.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.adv_info).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.adv_layout).visibility)
        view.findViewById<View>(R.id.adv_owner).performClick()
        // The owner link is started through the application, so it is read from the application's
        // shadow; it is an ACTION_VIEW whose data ends in the erid query.
        val owner = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, owner.action)
        assertTrue(owner.dataString!!.endsWith("/pages/adv?erid=2VtzqwA1Pizza"))
        view.findViewById<View>(R.id.adv_token).performClick()
        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Tapping the token copies it to the clipboard as the first clip item.
        assertEquals("2VtzqwA1Pizza", clip.primaryClip!!.getItemAt(0).text.toString())

        // an advert without an owner page: its empty link opens nothing, as Android refuses it
        shadowOf(activity.application).checkActivities(true)
        val free = activity.container().childFragmentManager.fragments.filterIsInstance<AdvertPageFragment>()
            .first { it.view?.findViewById<TextView>(R.id.title)?.text == "Бесплатная доставка" }.requireView()
        free.findViewById<View>(R.id.adv_label).performClick()
        free.findViewById<View>(R.id.adv_owner).performClick()
        // Nothing is recorded for the advert with the empty owner link.
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun advertBackgroundCropKeepsAnImageNarrowerThan500px() {
        val app = RuntimeEnvironment.getApplication()
        val pool = Glide.get(app).bitmapPool
        // A 300 px wide bitmap keeps its width and an 800 px one comes out 500 px wide, so the
        // crop applies only above 500 px.
        val narrow = BitmapResource.obtain(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), pool)!!
        assertEquals(300, AdvertPageFragment.CutOffFucking().transform(app, narrow, 300, 200).get().width)
        val wide = BitmapResource.obtain(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888), pool)!!
        assertEquals(500, AdvertPageFragment.CutOffFucking().transform(app, wide, 800, 200).get().width)
    }

    @Test
    fun pendingRefreshReloadsHomeOnceThenNoMore() {
        // after a recreation, as the restored page is the one told it is shown
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Backend.waitUntil { controller.get().homeShown() }
        // recreate returns the controller, so get() gives the new activity.
        val activity = controller.recreate().get()
        Backend.waitUntil { activity.homeShown() }
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // The flag is set just before the tab switch; returning to home must then reload once.
        MainPageFragment.isNeedRefresh = true
        val before = mainIndexCount()
        // Leaving for another tab and coming back is what makes home act on the flag.
        navigation.selectedItemId = R.id.navigation_others
        navigation.selectedItemId = R.id.navigation_home
        Backend.waitUntil { mainIndexCount() == before + 1 }
        // A second round trip must not add another index request.
        navigation.selectedItemId = R.id.navigation_others
        navigation.selectedItemId = R.id.navigation_home
        // Idles the looper, sleeps 300 ms so that any request has time to run, then idles again to
        // deliver its result; the count must still be before + 1.
        settle(); Thread.sleep(300); settle()
        assertEquals(before + 1, mainIndexCount())
    }

    /** BaseController's answers to faulty replies, as the home page shows them; retry loads again. */
    @Test
    fun faultyRepliesShowTheirErrorsAndRetryLoads() {
        // Status and body for the next reply, reassigned for each case; an empty body is sent with
        // no content.
        var reply = 500 to ""
        // Port 0 lets the system pick a free port, which is read back from address.port.
        val faulty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        faulty.createContext("/") { ex ->
            val body = reply.second.toByteArray()
            // A length of -1 in sendResponseHeaders means no body follows; otherwise the exact
            // byte count is declared.
            ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.write(body)
            ex.close()
        }
        faulty.start()
        try {
            BaseController.BASE_URL = "http://127.0.0.1:${faulty.address.port}/eda/200"
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            fun shown(text: String) = (activity.page() as? MainPageFragment)?.view?.let {
                it.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 2 &&
                    it.findViewById<TextView>(R.id.error_text).text.toString() == text } == true
            // The first reply is a 500 with an empty body, and it shows NO_DATA_ERROR_TEXT on
            // flipper child 2.
            Backend.waitUntil { shown(BaseController.NO_DATA_ERROR_TEXT) }
            // Pairs each reply with its expected text: an empty 200, an error string shown as
            // sent, an empty error string, and cut-off JSON.
            val cases = listOf(
                (200 to "") to BaseController.NO_DATA_ERROR_TEXT,
                (200 to """{"error":"Сервис недоступен"}""") to "Сервис недоступен",
                (200 to """{"error":""}""") to BaseController.UNKNOWN_ERROR_TEXT,
                (200 to """{"response": [""") to BaseController.OTHER_ERROR_TEXT)
            for ((r, text) in cases) {
                reply = r
                // the retry itself, as RetryButton runs it once the gateway lookup is done
                activity.page()!!.requireView().findViewById<View>(R.id.retry_button).callOnClick()
                Backend.waitUntil { shown(text) }
            }
            // Restores the Backend address before the last retry, so that the page loads its
            // sections again.
            BaseController.BASE_URL = Backend.url + "/eda/200"
            activity.page()!!.requireView().findViewById<View>(R.id.retry_button).performClick()
            Backend.waitUntil { activity.page()!!.requireView().findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        } finally {
            // Stops the server at once, in finally, so that a failed wait still frees the port.
            faulty.stop(0)
        }
    }
}
