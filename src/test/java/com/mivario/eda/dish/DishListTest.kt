/*
 * Drives dish lists through Robolectric against the test Backend and checks both what the screen
 * shows and what the server recorded. One test adds a dish to the cart from a place's category
 * list and removes it again, reading the cart back from Backend.server by the app's guid. Another
 * expands a search section into a paged dish list and checks the offsets it requested. A third
 * filters discounted dishes by cuisine, then checks that recreating the activity leaves a single
 * list fragment. The private extensions find a row by its dish name, so no lookup depends on a
 * row's position.
 */
package com.mivario.eda.dish

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.base.EdaApp
import com.mivario.eda.place.dishes
import com.mivario.eda.place.flipped
import com.mivario.eda.place.mainAt
import com.mivario.eda.place.openPlace
import com.mivario.eda.place.page
import com.mivario.eda.place.row
import com.mivario.eda.place.rowWith
import com.mivario.eda.place.texts
import com.mivario.eda.place.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DishListTest {

    private fun RecyclerView.count(name: String) = rowWith(R.id.dish_name, name).findViewById<TextView>(R.id.dish_count)
    private fun RecyclerView.button(name: String) = rowWith(R.id.dish_name, name).findViewById<View>(R.id.dish_add_to_cart_button)
    /**
     * Sums count over every server cart line for dishId under this app's guid, so several lines
     * for one dish add up, and a dish that is not in the cart gives 0.
     */
    private fun inCart(dishId: String) = Backend.server.cartOf(EdaApp.getGuid()).filter { it.dishId == dishId }.sumOf { it.count }

    @Test
    fun categoryDishListAddsWithTheButtonShowsCartCountsAndRemovesWithALongPress() {
        val activity = openPlace("1")
        // Waits until the first category list holds the place's three dishes; dishes(0) and its
        // adapter may still be null before then.
        waitFor { activity.dishes(0)?.adapter?.itemCount == 3 }
        val list = activity.dishes(0)!!
        list.button("Четыре сыра").performClick()
        // Waits for the button to be enabled and the count to read "1" together, and only then
        // checks the server cart.
        waitFor { list.button("Четыре сыра").isEnabled && list.count("Четыре сыра").text.toString() == "1" }
        assertEquals(1, inCart("103"))
        list.button("Маргарита").performClick() // has modifiers: opens its page instead
        // A dish with modifiers starts DishDetailsActivity, and dish 101 must still have nothing
        // in the cart.
        assertEquals(DishDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(0, inCart("101"))

        // Opens the same place in a new activity, so the count of 1 must come back through loading
        // and not from the first screen's click.
        val again = openPlace("1")
        waitFor { again.dishes(0)?.adapter?.itemCount == 3 }
        val list2 = again.dishes(0)!!
        waitFor { list2.count("Четыре сыра").visibility == View.VISIBLE }
        assertEquals("1", list2.count("Четыре сыра").text.toString())
        // performLongClick returns true only when a listener consumed the press, so this also
        // asserts that the long press is handled.
        assertTrue(list2.button("Четыре сыра").performLongClick())
        waitFor { list2.button("Четыре сыра").isEnabled && inCart("103") == 0 }
        // After removal the count view becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list2.count("Четыре сыра").visibility)
    }

    @Test
    fun expandedDishListPagesByOffsetUntilTheTotal() {
        val activity = mainAt(R.id.navigation_search)
        waitFor { activity.page("search")?.view?.flipped() == 1 }
        // Number of recorded paths before the expansion, so the check at the end reads only the
        // requests made after this point.
        val before = Backend.server.paths().size
        val section = activity.page("search")!!.requireView().findViewById<RecyclerView>(R.id.sections_list)
            .rowWith(R.id.title, "Популярные блюда")
        waitFor { section.findViewById<RecyclerView>(R.id.list).childCount > 0 } // a list_stream section shows its dishes
        section.findViewById<View>(R.id.expand_button_layout).performClick()
        // Expanding puts a DishListFragmentExt on the search page, and its first page holds 10
        // dishes.
        waitFor { (activity.page("search") as? DishListFragmentExt)?.view?.findViewById<RecyclerView>(R.id.dish_list)?.adapter?.itemCount == 10 }
        val list = activity.page("search")!!.requireView().findViewById<RecyclerView>(R.id.dish_list)
        // Reaching row 9, the last row of the first page, leads to the second page: 7 more dishes,
        // 17 in all.
        list.row(9)
        waitFor { list.adapter!!.itemCount == 17 }
        // Row 16 is the last of the 17; the exact two-item list asserted below shows that no third
        // page was requested.
        list.row(16)
        // The condition is always true, so this call only passes through waitFor once before the
        // recorded paths are read.
        waitFor { true }
        val pages = Backend.server.paths().drop(before).filter { "/menu/dish_list/" in it }.map { it.substringAfter("/menu/dish_list/") }
        // Offsets step by the page size of 10: first 0, then 10, both sorted by rating.
        assertEquals(listOf("?sorting=rating&offset=0", "?sorting=rating&offset=10"), pages)
    }

    @Test
    fun discountedDishesFilterByCuisineAndBackClosesThem() {
        val controller = Robolectric.buildActivity(DishDiscountsActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.dish_list)
        val cuisines = activity.findViewById<Spinner>(R.id.cuisines_spinner)
        // Waits for four discounted dishes and five spinner entries, with "Все категории" selected
        // at first.
        waitFor { list.adapter?.itemCount == 4 && cuisines.count == 5 }
        assertEquals(setOf("Пепперони", "Тирамису", "Калифорния", "Бургер BBQ"), list.texts(R.id.dish_name).toSet())
        assertEquals("Все категории", cuisines.selectedItem.toString())
        // Picks the "Десерты" entry by its label and not by its index, so the order of the spinner
        // does not matter.
        cuisines.setSelection((0 until cuisines.count).first { cuisines.getItemAtPosition(it).toString() == "Десерты" })
        waitFor { list.adapter?.itemCount == 1 && activity.findViewById<View>(R.id.content_frame).flipped() == 1 }
        assertEquals(listOf("Тирамису"), list.texts(R.id.dish_name))
        // The filter reaches the server as discounted_only=1 with cuisine_id=5 and offset 0.
        assertTrue(Backend.server.paths().any { it.endsWith("/menu/dish_list/?discounted_only=1&cuisine_id=5&offset=0") })

        // After recreation there must be exactly one DishListFragmentExt, not a second one on top
        // of the first.
        controller.recreate()
        waitFor { true }
        val recreated = controller.get()
        assertEquals(1, recreated.supportFragmentManager.fragments.count { it is DishListFragmentExt })
        // A back press on the recreated activity finishes it.
        recreated.onBackPressedDispatcher.onBackPressed()
        assertTrue(recreated.isFinishing)
    }
}
