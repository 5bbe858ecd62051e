/*
 * Hosts one rating-ordered places fragment titled for new places, passing the filter string
 * show_new_places=1. The style is applied before super.onCreate so it is in the theme when the
 * activity is built.
 */
package com.mivario.eda.place

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.mivario.eda.R

class PlacesNewActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, PlacesListByRatingFragment.newInstance("Новые заведения","show_new_places=1"))
                .commit()
    }
}
