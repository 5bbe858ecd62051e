package com.mivario.eda.reviews.dishes

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.dish.openDish
import com.mivario.eda.dish.page
import com.mivario.eda.place.flipped
import com.mivario.eda.place.offline
import com.mivario.eda.place.pull
import com.mivario.eda.place.row
import com.mivario.eda.place.texts
import com.mivario.eda.place.waitFor
import eda.stub.Catalog
import eda.stub.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DishReviewsTest {

    private val state get() = Backend.server.state

    /** Nine more reviews of Маргарита (12 in all): "Отзыв 9" is the newest, "Отзыв 5" the most helpful, "Гость 1" wrote no text. */
    @Before
    fun addReviews() = synchronized(state) {
        for (i in 1..9) state.reviews["dish-review-$i"] = State.Review().apply {
            id = "dish-review-$i"; orderId = "912$i"; place = "1"; name = "Гость $i"; rating = 4; likes = if (i == 5) 9 else 0
            date = "2030-07-%02d 12:00:00".format(i)
            dishes["101"] = Catalog.ReviewDish().apply { dish = "101"; rating = 4; comment = if (i == 1) "" else "Отзыв $i" }
        }
    }

    @After
    fun dropReviews() { synchronized(state) { state.reviews.keys.removeIf { it.startsWith("dish-review-") } } }

    @Test
    fun allReviewsOfADishAreSortedAndPaged() {
        val activity = openDish("Маргарита")
        waitFor { activity.page("101")?.findViewById<RecyclerView>(R.id.dish_review_list)?.adapter?.itemCount == 3 }
        activity.page("101")!!.findViewById<RecyclerView>(R.id.dish_review_list).row(2)!!
            .findViewById<View>(R.id.divider_button).performClick()
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.content_frame) as? DishReviewsFragment)?.view?.flipped() == 1 }
        val view = activity.supportFragmentManager.findFragmentById(R.id.content_frame)!!.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Маргарита", "450 ₽"), listOf(text(R.id.dish_name), text(R.id.dish_price)))
        waitFor { view.findViewById<RecyclerView>(R.id.review_images).adapter?.itemCount == 2 }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.photo_bar).visibility)

        val list = view.findViewById<RecyclerView>(R.id.dish_reviews)
        assertEquals(11, list.adapter!!.itemCount) // the count header and the first page
        assertEquals("12 отзывов", list.row(0)!!.findViewById<TextView>(R.id.items_count).text.toString())
        assertEquals("Отзыв 9", list.texts(R.id.review_text).first())
        waitFor { list.adapter!!.itemCount == 13 } // the end of the list was reached
        assertEquals("Тонкое тесто, много сыра", list.texts(R.id.review_text).last())

        view.findViewById<Spinner>(R.id.sort_type_spinner).setSelection(1)
        waitFor { list.adapter!!.itemCount == 11 }
        val asked = Backend.server.paths().filter { "reviews/list_for_dish?id=101&" in it }.takeLast(3).map { it.substringAfter("id=101&") }
        assertEquals(listOf("sorting=new&offset=0", "sorting=new&offset=10", "sorting=helpful&offset=0"), asked)
        assertEquals("Отзыв 5", list.texts(R.id.review_text).first())
        waitFor { list.adapter!!.itemCount == 13 }
        val withText = (1 until 13).map { list.row(it)!! }.associate { it.findViewById<TextView>(R.id.order_user_name).text.toString() to
            (it.findViewById<View>(R.id.review_text).visibility == View.VISIBLE) }
        assertEquals(listOf("Гость 1"), withText.filterValues { !it }.keys.toList())

        offline { // a failed load shows the error page; its retry keeps the chosen sort
            view.findViewById<Spinner>(R.id.sort_type_spinner).setSelection(2)
            waitFor { view.flipped() == 2 }
        }
        view.findViewById<View>(R.id.retry_button).performClick()
        waitFor { view.flipped() == 1 }
        assertTrue(Backend.server.paths().last { "reviews/list_for_dish" in it }.endsWith("id=101&sorting=my&offset=0"))

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        offline { swipe.pull(); waitFor { !swipe.isRefreshing } } // a failed refresh stops the spinner
    }
}
