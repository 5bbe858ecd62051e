/*
 * Hosts PlaceDeliveryMapFragment in the shared container layout and passes on the map_url extra.
 */
package com.mivario.eda.place

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class PlaceDeliveryMapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so that the style is in place when the window is set up.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // This runs only on first creation, because after re-creation the fragment manager
        // restores the existing fragment. A missing extra becomes an empty URL.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, PlaceDeliveryMapFragment.newInstance(intent.getStringExtra(MAP_URL) ?: ""), "place_delivery_map_fragment").commit()
        }
    }

    companion object {
        const val MAP_URL = "map_url"
    }
}
