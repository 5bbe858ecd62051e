/*
 * Hosts the order claim screen. On first creation it puts a ClaimFragment, built from the order id
 * extra, into the container layout. On recreation the fragment manager restores the existing
 * fragment, so no second copy is added.
 */
package com.mivario.eda.orders.claim

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class ClaimActivity : AppCompatActivity() {

    companion object {
        const val ORDER_ID = "order_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.content_frame,
                    ClaimFragment.newInstance(intent.getStringExtra(ORDER_ID)),
                    "claim_fragment"
                )
                .commit()
        }
    }
}
