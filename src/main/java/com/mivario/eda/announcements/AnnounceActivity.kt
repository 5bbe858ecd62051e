/*
 * Shows one AnnounceFragment for the announcement whose id comes from the launching intent under
 * ANNOUNCEMENT_ID.
 */
package com.mivario.eda.announcements

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class AnnounceActivity : AppCompatActivity() {

    companion object {
        const val ANNOUNCEMENT_ID = "push_announcement_id"
        const val CloseHandlerAction = "CloseHandlerAction"
        const val MainHandlerAction = "MainHandlerAction"
        const val CategoryHandlerAction = "CategoryHandlerAction"
        const val DishHandlerAction = "DishHandlerAction"
        const val CartHandlerAction = "CartHandlerAction"
        const val PlaceHandlerAction = "PlaceHandlerAction"
        const val DiscountsHandlerAction = "DiscountsHandlerAction"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate so it is already in place when the window and
        // layout are created.
        this.theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again would create a second instance and drop its state. A missing extra gives null,
        // which is passed on unchanged.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, AnnounceFragment.newInstance(intent.getStringExtra(ANNOUNCEMENT_ID)), "announce_fragment")
                .commit()
        }
    }
}
