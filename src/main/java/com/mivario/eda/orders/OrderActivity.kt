/*
 * Hosts an OrderDetailsFragment in the shared container layout and passes it the order id taken
 * from the launching intent's "order_id" extra.
 */
package com.mivario.eda.orders

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class OrderActivity : AppCompatActivity() {
    companion object {
        const val ORDER_ID = "order_id"
        const val CHANGE_STATUS = "change_status"

        const val ORDER_ONLINE_PAYMENT_SUCCESS = "order_online_payment_success" //Локальный интент
        const val ORDER_ONLINE_PAYMENT_FAIL = "order_online_payment_fail" //Локальный интент
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate so that it is already part of the theme when
        // the window is set up.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // Only on first creation: after recreation the fragment manager restores the
        // "order_fragment" fragment itself, and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame,
                OrderDetailsFragment.newInstance(intent.getStringExtra(ORDER_ID)),
                "order_fragment"
            ).commit()
        }
    }

}
