/*
 * Feeds web links to the app as the system would, and checks where each one lands. open() resolves
 * a link's VIEW intent to its handler, runs that activity and returns the intent it starts, so
 * each case covers the whole path from link to screen. The first test compares the target class
 * and every extra. The second checks links that the app hands on to a browser.
 */
package com.mivario.eda.deeplinks

import android.content.Intent
import android.net.Uri
import com.mivario.eda.deeplinks.slinger.SlingerActivity
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.DishDiscountsActivity
import com.mivario.eda.main.MainActivity
import com.mivario.eda.orders.OrderActivity
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesNewActivity
import com.mivario.eda.reviews.places.PlaceReviewsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinksTest {

    /** Hands the link to the app as the browser does and returns the intent the app starts. */
    private fun open(link: String): Intent {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Throws if no activity resolves the link.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!
        assertEquals(SlingerActivity::class.java.name, handler.activityInfo.name)
        val slinger = Robolectric.buildActivity(SlingerActivity::class.java, view).setup().get()
        // The handler finishes during setup, after starting the target.
        assertTrue(slinger.isFinishing)
        // The link is passed on unchanged as the started intent's data.
        return shadowOf(slinger).nextStartedActivity.also { assertEquals(link, it.dataString) }
    }

    /**
     * Collects every extra into a map, so a case compares all extras at once and an unexpected key
     * fails it.
     */
    private fun extras(i: Intent) = i.extras!!.keySet().associateWith { i.extras!!.get(it) }

    @Test
    fun eachLinkKindOpensItsScreenWithItsExtras() {
        // Each case pairs a link with its expected activity and extras; query parameters such as
        // utm add nothing, and the about link carries a Boolean flag rather than a string.
        val site = "https://delivery.example"
        val cases = listOf(
            "$site/pizza-house/#dish=101" to (DishDetailsActivity::class.java to mapOf("dish_id" to "101")),
            "$site/discounts" to (DishDiscountsActivity::class.java to mapOf()),
            "$site/new" to (PlacesNewActivity::class.java to mapOf()),
            "$site/p/success?MNT_TRANSACTION_ID=901" to (OrderActivity::class.java to mapOf("order_id" to "901")),
            "$site/p/fail?MNT_TRANSACTION_ID=902" to (OrderActivity::class.java to mapOf("order_id" to "902")),
            "$site/pizza-house/?cuisine=5" to (PlaceDetailsActivity::class.java to mapOf("place_id" to "pizza-house", "cuisine_id" to "5")),
            "$site/pizza-house/reviews?order=new" to (PlaceReviewsActivity::class.java to mapOf("place_id" to "pizza-house", "sort_type" to "new")),
            "$site/pizza-house/reviews" to (PlaceReviewsActivity::class.java to mapOf("place_id" to "pizza-house", "sort_type" to "")),
            "$site/pizza-house/about" to (PlaceDetailsActivity::class.java to mapOf("place_id" to "pizza-house", "show_info_flag" to true)),
            "$site/pizza-house/?utm=mail&cuisine=1" to (PlaceDetailsActivity::class.java to mapOf("place_id" to "pizza-house", "cuisine_id" to "1")),
            "$site/pizza-house/" to (PlaceDetailsActivity::class.java to mapOf("place_id" to "pizza-house")),
            "$site/sushi-master" to (PlaceDetailsActivity::class.java to mapOf("place_id" to "sushi-master")),
            "$site/sushi-master?utm=mail" to (PlaceDetailsActivity::class.java to mapOf("place_id" to "sushi-master")),
            "$site/" to (MainActivity::class.java to mapOf()))
        for ((link, expected) in cases) {
            val started = open(link)
            assertEquals(link, expected.first.name, started.component?.className)
            // The link is the assertion message, so a failure names its case, and an intent with
            // no extras compares as an empty map.
            assertEquals(link, expected.second, started.extras?.let { extras(started) } ?: mapOf<String, Any>())
        }
    }

    @Test
    fun exceptionsTopicsAndCuisinesGoToTheBrowser() {
        for (link in listOf("https://delivery.example/search", "https://delivery.example/contacts/",
                "https://delivery.example/cart", "https://delivery.example/orders/", "https://delivery.example/sushi",
                "https://delivery.example/pizza/reviews")) {
            val started = open(link)
            // No component means the intent is not aimed at a screen of the app.
            assertNull(link, started.component)
            assertEquals(link, Intent.ACTION_VIEW, started.action)
            // The selector limits the resolution to browser apps.
            assertTrue(link, started.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
        }
    }
}
