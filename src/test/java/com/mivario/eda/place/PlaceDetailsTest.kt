/*
 * Robolectric tests of a place's details screen, driven against the stub server. `openPlace`
 * starts `PlaceDetailsActivity` for a place id. The `details` and `dishes` helpers reach its
 * fragment and the dish list of a category tab, and `sheet` gets the dialog of a bottom sheet by
 * tag. One test walks categories, the cuisine filter, the discount, info and delivery sheets, the
 * delivery map, sharing and reviews, checking the requests the server recorded. The other checks
 * that the favourite heart only changes state after the server accepts.
 */
package com.mivario.eda.place

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.reviews.places.PlaceReviewsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Builds and sets up the activity with the place id as the "place_id" extra.
 */
internal fun openPlace(id: String): PlaceDetailsActivity {
    val app = RuntimeEnvironment.getApplication()
    return Robolectric.buildActivity(PlaceDetailsActivity::class.java,
        Intent(app, PlaceDetailsActivity::class.java).putExtra("place_id", id)).setup().get()
}

internal val PlaceDetailsActivity.details get() =
    supportFragmentManager.findFragmentByTag("place_details_fragment") as PlaceDetailsFragment

/** The dish list of the category tab at [page]. */
internal fun PlaceDetailsActivity.dishes(page: Int): RecyclerView? =
    details.childFragmentManager.findFragmentByTag("f$page")?.view?.findViewById(R.id.dish_list)

@RunWith(RobolectricTestRunner::class)
class PlaceDetailsTest {

    // The dialog of the tagged sheet; the cast and `!!` throw if the sheet has not been shown yet.
    private fun PlaceDetailsActivity.sheet(tag: String) =
        (details.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    @Test
    fun placeDetailsShowsCategoriesCuisinesSheetsMapShareAndReviews() {
        val activity = openPlace("1")
        val tabs = activity.findViewById<TabLayout>(R.id.category_tab_layout)
        // Place "1" should load three category tabs and some dishes in the first tab.
        waitFor { tabs.tabCount == 3 && (activity.dishes(0)?.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Pizza House", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Пицца", "Десерты", "Напитки"), (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("Маргарита", "Пепперони", "Четыре сыра"), activity.dishes(0)!!.texts(R.id.dish_name))
        // The first tab's dishes are requested for category 11 with an empty cuisine and offset 0.
        assertTrue(Backend.server.paths().any { it.endsWith("/menu/dish_list/?category_id=11&cuisine_id=&offset=0") })

        val cuisines = activity.findViewById<Spinner>(R.id.place_cuisines)
        assertEquals(listOf("Все категории", "Пицца", "Десерты"), (0 until cuisines.count).map { cuisines.getItemAtPosition(it).toString() })
        // Entry 2 picks cuisine id 5, which reloads the categories down to a single tab.
        cuisines.setSelection(2)
        waitFor { tabs.tabCount == 1 }
        assertEquals("Десерты", tabs.getTabAt(0)!!.text.toString())
        assertTrue(Backend.server.paths().any { it.endsWith("/menu/categories_for_place/?place_id=1&cuisine_id=5") })

        activity.findViewById<View>(R.id.place_discounts_layout).performClick()
        waitFor { activity.details.childFragmentManager.findFragmentByTag("place_discount_dialog") != null }
        assertTrue(activity.sheet("place_discount_dialog").findViewById<TextView>(R.id.text).text.contains("Пепперони"))
        activity.findViewById<View>(R.id.place_info_layout).performClick()
        // The info sheet's phone text fills in after it opens, so the wait covers both the sheet
        // and its content.
        waitFor { activity.details.childFragmentManager.findFragmentByTag("place_info")?.let { f ->
            (f as DialogFragment).dialog?.findViewById<TextView>(R.id.place_phone)?.text?.contains("4242000001") } == true }
        activity.findViewById<View>(R.id.place_delivery_info_layout).performClick()
        waitFor { activity.details.childFragmentManager.findFragmentByTag("delivery_info_dialog") != null }
        // The zones link in the delivery sheet starts the map screen.
        activity.sheet("delivery_info_dialog").findViewById<View>(R.id.place_delivery_zones).performClick()
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDeliveryMapActivity::class.java.name, map.component!!.className)
        val mapActivity = Robolectric.buildActivity(PlaceDeliveryMapActivity::class.java, map).setup().get()
        // The map screen loads the URL handed over in its "map_url" extra.
        assertEquals(map.getStringExtra("map_url"), shadowOf(mapActivity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The chooser wraps the shared text, which names the place and its "/places/pizza-house"
        // path.
        assertTrue(text, text.contains("Pizza House") && text.contains("/places/pizza-house"))

        activity.findViewById<View>(R.id.rating_layout).performClick()
        val reviews = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceReviewsActivity::class.java.name, reviews.component!!.className)
        assertEquals("1", reviews.getStringExtra("place_id"))
    }

    @Test
    fun favouriteToggleChangesOnlyOnTheServersOk() {
        val phone = "+79990000051"
        // Only the local account is added; the server does not link this guid yet.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account(phone, EdaAccount.TYPE), null, null)
        val activity = openPlace("2")
        waitFor { activity.findViewById<TabLayout>(R.id.category_tab_layout).tabCount > 0 }
        val heart = activity.findViewById<ImageButton>(R.id.add_to_favorites)
        assertEquals(View.VISIBLE, heart.visibility)
        // Compares the drawable's source resource, which tells the empty heart from the filled
        // one.
        fun heartIs(res: Int) = shadowOf(heart.drawable).createdFromResId == res

        heart.performClick() // the server has not linked this device yet and refuses
        // The heart stays disabled until the server answers, and the refusal shows a toast.
        waitFor { heart.isEnabled && ShadowToast.getLatestToast() != null }
        assertEquals("Войдите в аккаунт", ShadowToast.getTextOfLatestToast())
        // After the refusal the heart keeps its empty icon.
        assertTrue(heartIs(R.drawable.ic_add_favorites))

        Backend.server.signIn(EdaApp.getGuid(), phone)
        // The server's user record for this guid, read directly to check the favourites list.
        val user = Backend.server.state.userOf(EdaApp.getGuid())
        heart.performClick()
        // The icon changes only after the server has accepted the toggle.
        waitFor { heart.isEnabled && heartIs(R.drawable.ic_add_favorites_filled) }
        assertTrue("2" in user.favPlaces)
        heart.performClick()
        waitFor { heart.isEnabled && heartIs(R.drawable.ic_add_favorites) }
        assertFalse("2" in user.favPlaces)
    }
}
