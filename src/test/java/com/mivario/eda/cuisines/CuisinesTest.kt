/*
 * Checks the cuisines tab of the main screen: its list, opening the places of one cuisine in the
 * same tab, and reloading after a city change. The helpers from the place tests open the tab and
 * wait on the stub's replies.
 */
package com.mivario.eda.cuisines

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.main.MainActivity
import com.mivario.eda.place.PlacesListFragment
import com.mivario.eda.place.flipped
import com.mivario.eda.place.mainAt
import com.mivario.eda.place.page
import com.mivario.eda.place.rowWith
import com.mivario.eda.place.texts
import com.mivario.eda.place.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CuisinesTest {

    /** Opens the cuisines tab and waits until its list is filled. */
    private fun cuisinesTab(): Pair<MainActivity, RecyclerView> {
        val activity = mainAt(R.id.navigation_category)
        // The page's list counts as ready once it has an adapter.
        waitFor { activity.page("cuisines")?.view?.findViewById<RecyclerView>(R.id.list)?.adapter != null }
        return activity to activity.page("cuisines")!!.requireView().findViewById(R.id.list)
    }

    @Test
    fun cuisinesTabListsCuisinesAndOpensThePlacesOfOne() {
        val (activity, list) = cuisinesTab()
        assertEquals(listOf("Пицца", "Суши и роллы", "Бургеры", "Русская кухня", "Десерты"), list.texts(R.id.title))

        list.rowWith(R.id.title, "Суши и роллы").performClick()
        // Picking a cuisine replaces the tab's page with a PlacesListFragment, which is loaded
        // when flipped() returns 1.
        waitFor { (activity.page("cuisines") as? PlacesListFragment)?.view?.flipped() == 1 }
        val places = activity.page("cuisines")!!.requireView()
        assertEquals("Суши и роллы", places.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Sushi Master"), places.findViewById<RecyclerView>(R.id.places_list).texts(R.id.place_name))
    }

    @Test
    fun cityChangeReloadsTheCuisinesOfTheNewCity() {
        val (activity, list) = cuisinesTab()
        // Changing the city takes both the stored city and the city_changed broadcast; the same
        // list view is then refilled with the new city's two cuisines.
        BaseController.city = "kh"
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("city_changed"))
        waitFor { list.texts(R.id.title) == listOf("Русская кухня", "Десерты") }
    }
}
