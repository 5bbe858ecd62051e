/*
 * Checks that the photo gallery opened from a place's reviews loads photos in blocks, and fetches
 * the next block on reaching the last loaded photo. The test adds a review with 13 photos to the
 * stub state under its lock. It then opens the reviews screen, taps the first photo in the bar and
 * builds the gallery from the started intent. The After method removes those entries again.
 */
package com.mivario.eda.common.gallery

import android.content.Intent
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.reviews.places.PlaceReviewsActivity
import eda.stub.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private val state get() = Backend.server.state

    @After
    fun dropReview() {
        synchronized(state) {
            state.reviews.remove("gallery-1")
            // Removes every image whose key starts with gallery-, so the seeded photos stay and
            // the next test sees place 2 as before.
            state.images.keys.removeIf { it.startsWith("gallery-") }
        }
    }

    @Test
    fun galleryFromThePhotoBarLoadsMoreImagesAtTheLastPage() {
        // place 2 then has 15 review photos: 2 seeded and 13 of this review
        synchronized(state) {
            state.reviews["gallery-1"] = State.Review().apply { id = "gallery-1"; orderId = "9261"; place = "2"; name = "Гость"; rating = 5; date = "2030-01-01 10:00:00" }
            for (i in 1..13) state.images["gallery-$i"] = State.Image().apply { id = "gallery-$i"; review = "gallery-1"; orderId = "9261"; seed = "gallery-$i" }
        }
        val reviews = Robolectric.buildActivity(PlaceReviewsActivity::class.java, Intent().putExtra(PlaceReviewsActivity.PLACE_ID, "2")).setup().get()
        Backend.waitUntil { reviews.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        val bar = reviews.findViewById<RecyclerView>(R.id.review_images)
        // Waits for at least one block of photos and for the first holder to be bound, so the tap
        // finds a view.
        Backend.waitUntil { (bar.adapter?.itemCount ?: 0) >= 10 && bar.findViewHolderForAdapterPosition(0) != null }
        bar.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image).performClick()

        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(reviews).nextStartedActivity).setup().get()
        val pages = gallery.supportFragmentManager.fragments.filterIsInstance<GalleryPagesUpdatableFragment>().single()
        assertEquals("Фото 1 из 15", gallery.supportActionBar!!.title)
        // Only the first block of 10 is loaded, although the title already counts all 15.
        assertEquals(10, pages.mPager.adapter!!.itemCount)

        // Position 9 is the last loaded photo; reaching it requests offset 10, which brings the
        // remaining 5.
        pages.mPager.setCurrentItem(9, false)
        Backend.waitUntil { pages.mPager.adapter!!.itemCount == 15 }
        // The title counts from 1, so position 9 reads as photo 10.
        assertEquals("Фото 10 из 15", gallery.supportActionBar!!.title)
        assertEquals("GET /eda/200/review_images/list_for_place?id=2&offset=10&limit=10", Backend.server.paths().last { it.contains("/review_images/") })
    }
}
