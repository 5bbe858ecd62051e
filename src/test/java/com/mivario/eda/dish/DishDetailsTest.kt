/*
 * Checks the dish page opened from a place's menu: what it shows, adding to the cart with
 * modifiers, favourites, sharing, and the modifier rules. openDish opens Pizza House, taps a dish
 * in the first category and builds the dish activity from the started intent. page() then finds
 * the pager's fragment for a dish id and returns its view only once loaded. The modifier tests
 * find options by their text anywhere in the view tree, and compare both the form the app posts
 * and the cart the stub keeps.
 */
package com.mivario.eda.dish

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.place.dishes
import com.mivario.eda.place.flipped
import com.mivario.eda.place.openPlace
import com.mivario.eda.place.row
import com.mivario.eda.place.rowWith
import com.mivario.eda.place.texts
import com.mivario.eda.place.waitFor
import com.mivario.eda.views.CounterModifierView
import eda.stub.State.Sel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the dish page as a tap on [name] in Pizza House's first category does. */
internal fun openDish(name: String): DishDetailsActivity {
    val place = openPlace("1")
    // The first category holds three dishes, and the pager gets one page for each.
    waitFor { place.dishes(0)?.adapter?.itemCount == 3 }
    place.dishes(0)!!.rowWith(R.id.dish_name, name).performClick()
    return Robolectric.buildActivity(DishDetailsActivity::class.java, shadowOf(place).nextStartedActivity).setup().get()
}

/** The loaded page of dish [id] in the pager. */
internal fun DishDetailsActivity.page(id: String): View? =
    supportFragmentManager.findFragmentByTag("dish_viewpager_fragment")?.childFragmentManager?.fragments
        ?.firstOrNull { it is DishDetailsFragment && it.arguments?.getString("dish_id") == id }?.view?.takeIf { it.flipped() == 1 }

private val DishDetailsActivity.toolbar get() =
    (supportFragmentManager.findFragmentByTag("dish_viewpager_fragment") as DishDetailsPagesFragment).toolbar!!

private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class DishDetailsTest {

    // Returns the view and all its descendants, depth first, regardless of visibility.
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())
    // Throws if no checkable view has that text.
    private fun View.option(name: String) = all().filterIsInstance<CompoundButton>().first { it.text.toString() == name }
    // Keeps only the stub cart lines for dish 101, the Маргарита.
    private fun cart() = Backend.server.cartOf(EdaApp.getGuid()).filter { it.dishId == "101" }

    @Test
    fun dishPageFromTheListShowsTheDishAddsToCartFavouritesAndShares() {
        val phone = "+79990001101"
        // Signs in both on the device and on the stub, the same two steps as Shop.signIn.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account(phone, EdaAccount.TYPE), null, null)
        Backend.server.signIn(EdaApp.getGuid(), phone)
        val activity = openDish("Маргарита")
        // The page next to the current one loads too, so both the first and the second dish are
        // awaited.
        waitFor { activity.page("101") != null && activity.page("102") != null }
        val page = activity.page("101")!!
        val pager = activity.findViewById<ViewPager>(R.id.dishes_pager)
        assertEquals(3 to 0, pager.adapter!!.count to pager.currentItem)
        assertEquals("Pizza House", activity.toolbar.title)
        assertEquals("Маргарита" to "450 ₽", page.text(R.id.dish_name) to page.text(R.id.dish_price))
        // The two fields join to read 1/2, meaning the first of two images.
        assertEquals("1/2", page.text(R.id.current_number) + page.text(R.id.max_number))
        assertEquals(2, page.findViewById<RecyclerView>(R.id.dish_image_list).adapter!!.itemCount)
        val energy = page.findViewById<ViewGroup>(R.id.energy_items_container)
        assertEquals("250 ккал", energy.getChildAt(0).text(R.id.energy_value))
        assertEquals(2, energy.childCount)
        waitFor { page.findViewById<RecyclerView>(R.id.review_images).adapter?.itemCount == 2 }
        val reviews = page.findViewById<RecyclerView>(R.id.dish_review_list)
        waitFor { reviews.adapter?.itemCount == 3 } // two newest reviews and "all reviews"
        assertEquals(listOf("Лучшая маргарита в городе", "Хорошая"), reviews.texts(R.id.review_text))

        page.findViewById<View>(R.id.dish_add_to_cart_button).performClick()
        // The button is disabled while the add request is in flight, so waiting for it to be
        // enabled again means the reply has arrived.
        waitFor { page.text(R.id.dish_count) == "1 шт." && page.findViewById<View>(R.id.dish_add_to_cart_button).isEnabled }
        // With no choice made, the default 30 cm size goes into the cart with the dish.
        assertEquals(listOf(Sel("101-size", "101-size-30", 1)), cart().single().mods)

        val heart = page.findViewById<ImageButton>(R.id.add_to_favorites)
        assertEquals(View.VISIBLE, heart.visibility)
        heart.performClick()
        // The heart switches to the filled drawable once the stub accepts the favourite.
        waitFor { shadowOf(heart.drawable).createdFromResId == R.drawable.ic_add_favorites_filled }
        assertTrue("101" in Backend.server.state.userOf(EdaApp.getGuid()).favDishes)

        activity.toolbar.menu.performIdentifierAction(R.id.share, 0)
        // Sharing starts a chooser whose wrapped intent carries the text.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Маргарита") && text.endsWith("/places/pizza-house/dishes/101"))
    }

    @Test
    fun modifiersChangeThePriceWithinTheirRulesAndGoWithTheDishToTheCart() {
        val activity = openDish("Маргарита")
        waitFor { activity.page("101") != null }
        val page = activity.page("101")!!
        val mods = page.findViewById<View>(R.id.modifiers)
        // Reads the price from the page on every call, so each check sees the latest value.
        fun price() = page.text(R.id.dish_price)

        // 450 with 30 cm; choosing 40 cm makes it 650, and the single-choice group drops 30 cm.
        mods.option("40 см").performClick() // group: one choice
        assertFalse(mods.option("30 см").isChecked)
        assertEquals("650 ₽", price())
        mods.option("Сырный бортик").performClick()
        // The crust adds 90, taking the price from 650 to 740.
        assertEquals("740 ₽", price())

        val counter = mods.all().filterIsInstance<CounterModifierView>().single()
        val plus = counter.findViewById<View>(R.id.increment_button)
        val minus = counter.findViewById<View>(R.id.decrement_button)
        assertFalse(minus.isEnabled)
        // The fourth tap is ignored at the maximum of 3, and the plus button is disabled.
        repeat(4) { plus.performClick() } // max_count 3
        assertEquals("3", counter.text(R.id.count))
        assertFalse(plus.isEnabled)
        minus.performClick()
        // Back to 2 sauces: 740 + 2 × 40 = 820.
        assertEquals("820 ₽", price())

        mods.option("Халапеньо").performClick() // multi: at most 2
        mods.option("Бекон").performClick()
        // With two extras chosen, the third is disabled; unchecking one enables it again.
        assertFalse(mods.option("Грибы").isEnabled)
        mods.option("Бекон").performClick()
        assertTrue(mods.option("Грибы").isEnabled)
        mods.option("Бекон").performClick()
        // Jalapeño and bacon together add 130, taking 820 to 950.
        assertEquals("950 ₽", price())

        page.findViewById<View>(R.id.dish_add_to_cart_button).performClick()
        waitFor { page.text(R.id.dish_count) == "1 шт." }
        // Keeps only the modifier parameters of the last add request.
        val sent = Backend.server.requests.last { "/cart/add" in it.path }.params.filterKeys { it.startsWith("modifiers") }
        // In the request, size, sauce, extras and crust take indices 0 to 3; a group sends
        // parent_id with one id per choice, and the counter sends its quantity.
        assertEquals(mapOf("modifiers[0][parent_id]" to "101-size", "modifiers[0][id]" to "101-size-40",
            "modifiers[1][id]" to "101-sauce", "modifiers[1][quantity]" to "2", "modifiers[2][parent_id]" to "101-extra",
            "modifiers[2][id][0]" to "101-extra-jalapeno", "modifiers[2][id][1]" to "101-extra-bacon", "modifiers[3][id]" to "101-crust"), sent)
        // The stub stores one selection per chosen option, in its own order; each extra counts 1
        // and the sauce counts 2.
        assertEquals(listOf(Sel("101-size", "101-size-40", 1), Sel("101-crust", null, 1), Sel("101-sauce", null, 2),
            Sel("101-extra", "101-extra-jalapeno", 1), Sel("101-extra", "101-extra-bacon", 1)), cart().single().mods)
    }

    @Test
    fun aChoiceMadeBeforeAllReviewsIsNotCountedAgainAfterBack() {
        val activity = openDish("Маргарита")
        waitFor { activity.page("101") != null }
        val first = activity.page("101")!!
        first.findViewById<View>(R.id.modifiers).option("40 см").performClick()
        val reviews = first.findViewById<RecyclerView>(R.id.dish_review_list)
        waitFor { reviews.adapter?.itemCount == 3 }
        // Row 2 is the all-reviews entry; opening it takes the page away, so page() returns null.
        reviews.row(2)!!.findViewById<View>(R.id.divider_button).performClick()
        waitFor { activity.page("101") == null }
        activity.onBackPressedDispatcher.onBackPressed()
        // Going back brings a new page view, not the one the choice was made on.
        waitFor { activity.page("101").let { it != null && it !== first } }
        // The price is the base 450 again, without the 40 cm choice.
        assertEquals("450 ₽", activity.page("101")!!.text(R.id.dish_price))
    }
}
