/*
 * Shows a place's reviews by putting one PlaceReviewsFragment in the container, built from the
 * intent's place id and sort type extras.
 */
package com.mivario.eda.reviews.places

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class PlaceReviewsActivity : AppCompatActivity() {
    companion object {
        const val PLACE_ID = "place_id"
        const val SORT_TYPE = "sort_type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the style overlay is set before any view is created.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // After recreation the fragment manager restores the existing fragment, so replacing it
        // again is skipped.
        if (savedInstanceState == null) {
            val placeId = intent.getStringExtra(PLACE_ID)
            val sortType = intent.getStringExtra(SORT_TYPE)
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.content_frame,
                    PlaceReviewsFragment.newInstance(placeId, sortType),
                    "place_reviews_fragment"
                )
                .commit()
        }
    }
}
