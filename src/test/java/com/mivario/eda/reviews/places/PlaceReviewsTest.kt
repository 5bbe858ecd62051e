package com.mivario.eda.reviews.places

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.waitFor
import eda.stub.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class PlaceReviewsTest {

    private val server get() = Backend.server
    private val state get() = server.state

    /** Eleven more reviews of place 3 (numeric ids as the server's): "Отзыв 5" is the most helpful, "Отзыв 11" the newest, "Гость 1" wrote no text. */
    private val ids = (1..11).map { "${9500 + it}" }

    @Before
    fun addReviews() {
        synchronized(state) {
            for (i in 1..11) state.reviews[ids[i - 1]] = State.Review().apply {
                id = ids[i - 1]; orderId = "925$i"; place = "3"; name = "Гость $i"; rating = 4; likes = if (i == 5) 9 else 0
                comment = if (i == 1) "" else "Отзыв $i"; date = "2030-07-%02d 12:00:00".format(i)
            }
            state.images["place-review-img"] = State.Image().apply { id = "place-review-img"; review = ids[4]; orderId = "9255"; seed = "place-review" }
        }
    }

    @After
    fun dropReviews() {
        synchronized(state) {
            state.reviews.keys.removeAll(ids)
            state.votes.keys.removeAll(ids)
            state.images.remove("place-review-img")
        }
    }

    private fun open(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(PlaceReviewsActivity::class.java, intent).setup().get()
        Backend.waitUntil { activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild != 0 }
        return activity
    }

    private fun Activity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.place_reviews)
        waitFor { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun placeReviewsFromThePlaceRating() {
        val place = Robolectric.buildActivity(PlaceDetailsActivity::class.java, Intent().putExtra("place_id", "3")).setup().get()
        place.findViewById<View>(R.id.rating_layout).performClick()
        val activity = open(shadowOf(place).nextStartedActivity)

        assertEquals("Burger Lab", activity.findViewById<TextView>(R.id.place_name).text.toString())
        assertTrue(server.paths().last { it.contains("/reviews/list_for_place") }.contains("sorting=helpful"))
        assertEquals("12 отзывов", activity.row(0).text(R.id.items_count))
        val photoBar = activity.findViewById<RecyclerView>(R.id.review_images)
        Backend.waitUntil { photoBar.adapter?.itemCount == 1 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.photo_bar).visibility)

        assertEquals("Отзыв 5", activity.row(1).text(R.id.comment))
        activity.row(1).findViewById<View>(R.id.likeBtn).performClick()
        Backend.waitUntil { activity.row(1).text(R.id.likeCount) == "10" }
        activity.row(1).findViewById<View>(R.id.dislikeBtn).performClick()
        Backend.waitUntil { activity.row(1).text(R.id.dislikeCount) == "1" }
        assertEquals("9", activity.row(1).text(R.id.likeCount))
        assertEquals("dislike", synchronized(state) { state.votes[ids[4]]!!.values.single() })

        activity.row(10)
        Backend.waitUntil { activity.findViewById<RecyclerView>(R.id.place_reviews).adapter!!.itemCount == 13 }

        activity.findViewById<Spinner>(R.id.sort_type_spinner).setSelection(0)
        Backend.waitUntil { server.paths().last { it.contains("/reviews/list_for_place") }.contains("sorting=new") }
        Backend.waitUntil { activity.row(1).text(R.id.comment) == "Отзыв 11" }

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/places/burger-lab/reviews"))
    }

    /** A place-reviews link with "order=new" opens the reviews with the date sort chosen and asked for. */
    @Test
    fun sortFromALinkOpensTheReviewsSortedByDate() {
        val before = server.paths().size
        val activity = open(Intent().putExtra(PlaceReviewsActivity.PLACE_ID, "burger-lab").putExtra(PlaceReviewsActivity.SORT_TYPE, "new"))
        assertEquals(0, activity.findViewById<Spinner>(R.id.sort_type_spinner).selectedItemPosition)
        val asked = server.paths().drop(before).filter { it.contains("/reviews/list_for_place") }
        assertTrue(asked.isNotEmpty() && asked.all { it.contains("sorting=new") })
    }

    @Test
    fun retryAfterAnErrorKeepsTheSortAndEmptyCommentsAreHidden() {
        val burgerLab = synchronized(state) { state.cat.place("3").also { state.cat.places.remove(it) } }
        val activity = try {
            open(Intent().putExtra(PlaceReviewsActivity.PLACE_ID, "3"))
        } finally {
            synchronized(state) { state.cat.places.add(burgerLab) }
        }
        assertEquals(2, activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild)

        activity.findViewById<View>(R.id.retry_button).performClick()
        Backend.waitUntil { activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        assertTrue(server.paths().last { it.contains("/reviews/list_for_place") }.contains("sorting=helpful"))
        assertEquals("Отзыв 5", activity.row(1).text(R.id.comment))

        val list = activity.findViewById<RecyclerView>(R.id.place_reviews)
        activity.row(10)
        Backend.waitUntil { list.adapter!!.itemCount == 13 }
        val shown = (1 until list.adapter!!.itemCount).map { activity.row(it) }
            .associate { it.text(R.id.nickName) to (it.findViewById<View>(R.id.comment).visibility == View.VISIBLE) }
        assertEquals(false, shown["Гость 1"])
        assertEquals(true, shown["Гость 2"])
    }
}
