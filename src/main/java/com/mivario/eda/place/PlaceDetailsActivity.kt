/*
 * Hosts PlaceDetailsFragment and forwards the place id, cuisine id and info flag from the
 * launching intent.
 */
package com.mivario.eda.place

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class PlaceDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // This runs only on first creation so the restored fragment is reused. Missing string
        // extras reach newInstance as null, and a missing flag arrives as false.
        if (savedInstanceState == null) {
            val placeId = intent.getStringExtra(PLACE_ID)
            val cuisineId = intent.getStringExtra(CUISINE_ID)
            val showInfoFlag = intent.getBooleanExtra(SHOW_INFO_FLAG, false)
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, PlaceDetailsFragment.newInstance(placeId, cuisineId, showInfoFlag), "place_details_fragment").commit()
        }
    }

    companion object {
        const val PLACE_ID = "place_id"
        val CUISINE_ID = "cuisine_id"
        const val SHOW_INFO_FLAG = "show_info_flag"
    }
}
