/*
 * Checks the discounts section reached from the Others tab: the list of places with discounts,
 * opening one of them, and recovery when loads fail. openDiscounts taps the section row and waits
 * for the flipper child the caller expects. The offline helper wraps the steps that are meant to
 * fail.
 */
package com.mivario.eda.discounts

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivario.eda.R
import com.mivario.eda.main.MainActivity
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.flipped
import com.mivario.eda.place.mainAt
import com.mivario.eda.place.offline
import com.mivario.eda.place.page
import com.mivario.eda.place.pull
import com.mivario.eda.place.rowWith
import com.mivario.eda.place.texts
import com.mivario.eda.place.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscountsTest {
    /**
     * The order the list is expected to show, including after refreshes.
     */
    private val withDiscounts = listOf("Pizza House", "Sushi Master", "Burger Lab")

    private fun MainActivity.openDiscounts(shown: Int) {
        waitFor { page("others")?.view != null }
        page("others")!!.requireView().findViewById<RecyclerView>(R.id.sections_list)
            .rowWith(R.id.section_name, "Скидки и акции").performClick()
        // The Others page is replaced by a DiscountsFragment; child 1 is the loaded list, and the
        // failure test expects child 2.
        waitFor { (page("others") as? DiscountsFragment)?.view?.flipped() == shown }
    }

    @Test
    fun discountsFromOtherTabListPlacesAndOpenOne() {
        val activity = mainAt(R.id.navigation_others)
        activity.openDiscounts(1)
        val list = activity.page("others")!!.requireView().findViewById<RecyclerView>(R.id.discounts_list)
        assertEquals(withDiscounts, list.texts(R.id.place_name))
        assertTrue(list.texts(R.id.discount_text).first().contains("Пепперони"))
        // The second row shows a percentage text instead of a dish name.
        assertEquals("Скидки на блюда до 14%", list.texts(R.id.discount_text)[1])
        list.rowWith(R.id.place_name, "Pizza House").performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailsActivity::class.java.name, open.component!!.className)
        // The extra carries the place's numeric id, not its name.
        assertEquals("1", open.getStringExtra("place_id"))
    }

    @Test
    fun discountsRecoverFromFailedLoadsAndRefreshes() {
        val activity = mainAt(R.id.navigation_others)
        offline { activity.openDiscounts(2) }
        val view = activity.page("others")!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.discounts_list)
        // The retry button belongs to the failed state that openDiscounts(2) waited for.
        view.findViewById<Button>(R.id.retry_button).performClick()
        waitFor { view.flipped() == 1 }
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(withDiscounts, list.texts(R.id.place_name))

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        offline {
            swipe.pull()
            // A failed refresh still stops the spinner and keeps the three places already shown.
            waitFor { !swipe.isRefreshing }
        }
        assertEquals(withDiscounts, list.texts(R.id.place_name))
        swipe.pull()
        waitFor { !swipe.isRefreshing }
        assertEquals(withDiscounts, list.texts(R.id.place_name))
    }
}
