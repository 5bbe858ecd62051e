package com.mivario.eda.tmpissue46

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.adresses.AddressesActivity
import com.mivario.eda.adresses.AddressesFragment
import com.mivario.eda.auth.account.AccountRemoveFragment
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.cart.CartActivity
import com.mivario.eda.cart.CartFragment
import com.mivario.eda.common.gallery.controllers.ReviewImagesController
import com.mivario.eda.cuisines.CuisinesListFragment
import com.mivario.eda.deeplinks.slinger.SlingerActivity
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.main.MainActivity
import com.mivario.eda.other.AboutFragment
import com.mivario.eda.other.SectionsMenuFragment
import com.mivario.eda.other.SettingActivity
import com.mivario.eda.place.PlacesListFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TmpIssue46Test {
    private fun MainActivity.page(tag: String): Fragment? =
        supportFragmentManager.findFragmentByTag(tag)?.childFragmentManager?.findFragmentById(R.id.content_frame)

    @Test
    fun cuisinesTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_category
        Backend.waitUntil { activity.page("cuisines") is CuisinesListFragment }
        val f = activity.page("cuisines")!!
        val list = f.requireView().findViewById<RecyclerView>(R.id.list)
        Backend.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        println("cuisines=" + list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val holder = list.findViewHolderForAdapterPosition(0)!!
        println("first=" + holder.itemView.findViewById<TextView>(R.id.title).text)
        holder.itemView.performClick()
        Backend.waitUntil { activity.page("cuisines") is PlacesListFragment }
    }

    @Test
    fun about() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_others
        Backend.waitUntil { activity.page("others") is SectionsMenuFragment }
        val list = activity.page("others")!!.requireView().findViewById<RecyclerView>(R.id.sections_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        var clicked = false
        for (i in 1 until list.adapter!!.itemCount) {
            val h = list.findViewHolderForAdapterPosition(i) ?: continue
            val t = h.itemView.findViewById<TextView>(R.id.section_name).text.toString()
            println("row $i = $t")
            if (t == "О приложении") { h.itemView.performClick(); clicked = true }
        }
        assertTrue(clicked)
        Backend.waitUntil { activity.page("others") is AboutFragment }
        val text = activity.page("others")!!.requireView().findViewById<TextView>(R.id.app_version).text
        println("about=$text")
    }

    @Test
    fun activities() {
        val cart = Robolectric.buildActivity(CartActivity::class.java).setup().get()
        assertTrue(cart.supportFragmentManager.findFragmentById(R.id.content_frame) is CartFragment)
        val addr = Robolectric.buildActivity(AddressesActivity::class.java).setup().get()
        assertTrue(addr.supportFragmentManager.findFragmentById(R.id.content_frame) is AddressesFragment)
        val set = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertTrue(set.supportFragmentManager.findFragmentById(R.id.content_frame) is AccountRemoveFragment)
    }

    @Test
    fun deepLinks() {
        val dish = Uri.parse("https://delivery.example/pizza-house/#dish=101")
        val a = Robolectric.buildActivity(SlingerActivity::class.java, Intent(Intent.ACTION_VIEW, dish)).create().get()
        val next = shadowOf(a).nextStartedActivity
        println("next=$next extras=${next.extras}")
        assertEquals(DishDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("101", next.getStringExtra("dish_id"))
        assertEquals(dish, next.data)
        assertTrue(a.isFinishing)

        val search = Uri.parse("https://delivery.example/search")
        val b = Robolectric.buildActivity(SlingerActivity::class.java, Intent(Intent.ACTION_VIEW, search)).create().get()
        val next2 = shadowOf(b).nextStartedActivity
        println("next2=$next2 selector=${next2.selector}")
        assertEquals(Intent.ACTION_VIEW, next2.action)
        assertEquals(search, next2.data)
        assertNull(next2.component)
        assertNotNull(next2.selector)
    }

    @Test
    fun galleryController() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val c = ReviewImagesController()
        var done = false
        c.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {}
            override fun onSucceeded(controller: BaseController<*, *>) { done = true }
            override fun onFailed(controller: BaseController<*, *>) { fail(controller.errorMessage) }
        })
        c.getPlaceReviewImages("1", limit = 10)
        Backend.waitUntil { done }
        println("total=${c.result.total} images=${c.result.images.size} urls=${c.result.onlyImageUrls} comments=${c.result.onlyComments}")
        done = false
        c.getDishReviewImages("101", 1)
        Backend.waitUntil { done }
        println("dish total=${c.result.total} images=${c.result.images.size}")
        assertNotNull(app)
    }
}
