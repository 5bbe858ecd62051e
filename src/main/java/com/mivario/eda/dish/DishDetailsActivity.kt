/*
 * Hosts the dish pages. Before super.onCreate it applies a style that opts out of edge-to-edge
 * enforcement, then inflates the container layout. Only on first creation does it place
 * DishDetailsPagesFragment for the DISH_ID extra into content_frame.
 */
package com.mivario.eda.dish

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

/**
 * Активити для отображения страниц с деталями блюда и отзывами на него.
 */
class DishDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the style is part of the theme before any views are
        // created.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame,
                            DishDetailsPagesFragment.newInstance(intent.getStringExtra(DISH_ID)),
                            "dish_viewpager_fragment")
                    .commit()
        }
    }

    companion object {
        /**
         * Поле идентификатора блюда для поиска блюда
         */
        const val DISH_ID = "dish_id"
    }
}
