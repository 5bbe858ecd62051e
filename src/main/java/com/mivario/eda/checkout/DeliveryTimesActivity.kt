/*
 * Hosts the delivery-time picker: it reads the list of DeliveryTime objects from the launching
 * intent and places a DeliveryTimesFragment built from them into the content frame, and that
 * fragment sets the result and finishes this activity once a time is tapped.
 */
package com.mivario.eda.checkout

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R
import com.mivario.eda.checkout.models.DeliveryTime

class DeliveryTimesActivity : AppCompatActivity() {
    companion object {
        internal const val DELIVERY_TIMES = "delivery_times"
        internal const val DELIVERY_TIME_SELECTED = "delivery_time_selected"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before the layout is set, so the opt-out is in place when the
        // window's views are created.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Android 13 and newer use the typed overload; older versions use the deprecated untyped
        // one. A missing extra yields null, which becomes an empty list below.
        @Suppress("DEPRECATION")
        val deliveryTimes: ArrayList<DeliveryTime>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableArrayListExtra(
                DELIVERY_TIMES, DeliveryTime::class.java
            )
            else intent.getParcelableArrayListExtra(DELIVERY_TIMES)
        // This runs on every onCreate, so after recreation the restored fragment is swapped for a
        // fresh one built from the intent.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.content_frame,
                DeliveryTimesFragment.newInstance(deliveryTimes ?: emptyList()),
                "delivery_times_fragment"
            )
            .commit()
    }
}
