package com.mivario.eda.reviews.orders

import android.accounts.Account
import android.accounts.AccountManager
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.main.MainActivity
import com.mivario.eda.place.offline
import com.mivario.eda.place.pull
import eda.stub.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyOrderReviewsTest {

    private val server get() = Backend.server
    private val phone = "+79990002401"

    @After
    fun dropReviews() {
        synchronized(server.state) { server.state.reviews.values.removeIf { it.owner == phone } }
    }

    private fun MainActivity.page(tag: String): Fragment? =
        supportFragmentManager.findFragmentByTag(tag)?.childFragmentManager?.findFragmentById(R.id.content_frame)

    @Test
    fun myReviewsArePagedAndATapOpensTheReview() {
        val app = RuntimeEnvironment.getApplication()
        AccountManager.get(app).addAccountExplicitly(Account(phone, EdaAccount.TYPE), null, null)
        server.signIn(EdaApp.getGuid(), phone)
        synchronized(server.state) {
            for (i in 1..12) server.state.reviews["my-review-$i"] = State.Review().apply {
                id = "my-review-$i"; orderId = "924$i"; place = "4"; owner = phone; name = "Я"; rating = i % 5 + 1
                comment = "Отзыв $i"; date = "2025-06-%02d 12:00:00".format(i)
            }
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_others
        Backend.waitUntil { activity.page("others") != null }
        val menu = activity.page("others")!!.requireView().findViewById<RecyclerView>(R.id.sections_list)
        Backend.waitUntil { menu.findViewHolderForAdapterPosition(1) != null }
        menu.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Backend.waitUntil { activity.page("others") is MyOrderReviewsFragment }
        val page = activity.page("others")!!.requireView()
        Backend.waitUntil { page.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        val list = page.findViewById<RecyclerView>(R.id.reviews_list)
        assertEquals(10, list.adapter!!.itemCount)

        list.scrollToPosition(9)
        Backend.waitUntil { list.adapter!!.itemCount == 12 }
        list.scrollToPosition(11)
        Backend.waitUntil { list.findViewHolderForAdapterPosition(11) != null }
        val last = list.findViewHolderForAdapterPosition(11)!!.itemView
        assertEquals("Отзыв 1", last.findViewById<TextView>(R.id.comment).text.toString())

        last.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OrderReviewActivity::class.java.name, next.component!!.className)
        assertEquals("9241", next.getStringExtra(OrderReviewActivity.ORDER_ID))

        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        offline { swipe.pull(); Backend.waitUntil { !swipe.isRefreshing } } // a failed refresh stops the spinner
    }
}
