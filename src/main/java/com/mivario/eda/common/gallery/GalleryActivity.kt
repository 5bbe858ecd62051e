/*
 * Hosts a full-screen image gallery. onCreate reads the images, start index, size, type, id and
 * comments from the launching Intent, using the companion's keys, and shows a
 * GalleryPagesUpdatableFragment over the content view. Slidr lets a vertical swipe dismiss the
 * screen, and Back or Up closes it.
 */
package com.mivario.eda.common.gallery

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrPosition
import com.mivario.eda.R

class GalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the style is part of the theme when the window is
        // built.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        title = "Галерея"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            // Missing int extras fall back to 0 and missing comments to an empty list; the URL
            // list and the id can still be null.
            supportFragmentManager.beginTransaction()
                    .replace(
                            android.R.id.content,
                            GalleryPagesUpdatableFragment.newInstance(
                                    intent.getStringArrayListExtra(
                                            IMAGES_URL),
                                    intent.getIntExtra(SELECT_IMAGE_INDEX,
                                            0), intent.getIntExtra(TOTAL_SIZE,
                                    0), intent.getIntExtra(TYPE_NUMBER, 0),
                                    intent.getStringExtra(ID),
                                    intent.getStringArrayListExtra(COMMENTS)
                                            ?: ArrayList()
                            )
                    ).commit()
        }
        val config = SlidrConfig.Builder()
                .primaryColor(Color.BLACK)
                .secondaryColor(Color.BLACK)
                .position(SlidrPosition.VERTICAL)
                .sensitivity(0.5f)//0.5
                .scrimColor(Color.TRANSPARENT)
                .velocityThreshold(2400f)//2400
                .distanceThreshold(0.25f)//0.25
                .build()
        Slidr.attach(this, config)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super, so this exit animation replaces the default one for the finishing
        // activity.
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_out_up)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val IMAGES_URL = "images"
        const val SELECT_IMAGE_INDEX = "index"
        const val TOTAL_SIZE = "size"
        const val TYPE_NUMBER = "type"
        const val ID = "id"
        const val COMMENTS = "images_comments"
    }
}
