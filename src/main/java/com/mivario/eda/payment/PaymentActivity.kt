/*
 * Hosts a PaymentFragment in the container layout and passes it the payment URL taken from the
 * launching intent.
 */
package com.mivario.eda.payment

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

/**
 * Активити для обработки платежей
 */
class PaymentActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so that the style is already in the
        // theme when they run.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_container)
        // A missing PAYMENT_URL extra becomes an empty string rather than null.
        val fragment = PaymentFragment.newInstance(intent.getStringExtra(PAYMENT_URL) ?: "")
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, "payment_fragment")
            .commit()
    }

    companion object {
        const val PAYMENT_URL = "payment_url"
    }
}
