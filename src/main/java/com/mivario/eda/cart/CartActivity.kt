package com.mivario.eda.cart

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

/**
 * Активити корзины. CartFragment later replaces the same content_frame with the checkout.
 */
class CartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate so it affects the window and views created
        // afterwards.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // After recreation the fragment manager restores the existing fragments (the checkout
        // too); adding the cart again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, CartFragment.newInstance(), "cart_fragment")
                    .commit()
        }
    }
}
