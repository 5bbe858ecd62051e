package com.mivario.eda.main

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.cuisines.CuisinesListFragment
import com.mivario.eda.orders.OrdersListFragment
import com.mivario.eda.other.SectionsMenuFragment
import com.mivario.eda.search.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun MainActivity.page(tag: String): Fragment? =
        supportFragmentManager.findFragmentByTag(tag)?.childFragmentManager?.findFragmentById(R.id.content_frame)

    @Test
    fun appStartsAndEachTabOpensItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.page("main") is MainPageFragment }
        val home = activity.page("main")!!
        assertEquals("Южно-Сахалинск", home.requireView().findViewById<TextView>(R.id.city_name).text.toString())

        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val tabs = listOf(
            Triple(R.id.navigation_category, "cuisines", CuisinesListFragment::class.java),
            Triple(R.id.navigation_search, "search", SearchFragment::class.java),
            Triple(R.id.navigation_orders, "my_orders", OrdersListFragment::class.java),
            Triple(R.id.navigation_others, "others", SectionsMenuFragment::class.java),
            Triple(R.id.navigation_home, "main", MainPageFragment::class.java))
        for ((item, tag, page) in tabs) {
            navigation.selectedItemId = item
            Backend.waitUntil { page.isInstance(activity.page(tag)) }
            assertTrue(activity.page(tag)!!.isVisible)
        }
    }
}
