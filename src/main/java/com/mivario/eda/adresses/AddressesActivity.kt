package com.mivario.eda.adresses

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

/**
 * Активити выбора адреса для оформления заказа. AddressesFragment sets the result (the picked or
 * newly added address under AddressesFragment.USER_ADDRESS) and finishes this activity.
 */
class AddressesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate so it affects the window and views created
        // afterwards.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // The list and the address form both live in supportFragmentManager, where the form's
        // fragment result reaches the list. After recreation the manager restores them itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, AddressesFragment.newInstance(), "addresses_fragment")
                    .commit()
        }
    }
}
