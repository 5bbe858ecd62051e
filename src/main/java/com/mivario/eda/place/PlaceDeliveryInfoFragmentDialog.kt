/*
 * Bottom sheet that shows a place's delivery time and rules, plus an optional button that opens
 * PlaceDeliveryMapActivity for the delivery-zones URL. newInstance packs the three values into the
 * fragment arguments, which are kept when the fragment is re-created. setupDialog reads them back
 * while it builds the sheet. The sheet inflates its own content view and sets it on the dialog
 * directly instead of returning it from onCreateView.
 */
package com.mivario.eda.place

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mivario.eda.R

class PlaceDeliveryInfoFragmentDialog : BottomSheetDialogFragment() {
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_place_delivery_info, null)
        val placeDeliveryTimeTextView: TextView = contentView.findViewById(R.id.place_delivery_time)
        val placeDeliveryRulesTextView: TextView = contentView.findViewById(R.id.place_delivery_rules)
        val placeDeliveryZonesButton: Button = contentView.findViewById(R.id.place_delivery_zones)

        placeDeliveryTimeTextView.text = arguments?.getString(DELIVERY_TIME)
        placeDeliveryRulesTextView.text = arguments?.getString(DELIVERY_RULES)
        // A null zones URL hides the button, including when newInstance was given null, so the map
        // activity is only started when a URL is present.
        if (arguments?.getString(DELIVERY_ZONES_URL) == null) {
            placeDeliveryZonesButton.visibility = View.GONE
        } else {
            placeDeliveryZonesButton.setOnClickListener {
                // The "map_url" literal must match PlaceDeliveryMapActivity.MAP_URL; if the two
                // differ, the activity falls back to an empty URL.
                startActivity(Intent(context, PlaceDeliveryMapActivity::class.java)
                        .putExtra("map_url", arguments?.getString(DELIVERY_ZONES_URL)))
            }
        }

        dialog.setContentView(contentView)
    }

    companion object {
        private const val DELIVERY_TIME = "delivery_time"
        private const val DELIVERY_RULES = "delivery_rules"
        private const val DELIVERY_ZONES_URL = "delivery_zones_url"

        @JvmStatic
        fun newInstance(deliveryTime: String, deliveryRules: String, deliveryZonesUrl: String?): PlaceDeliveryInfoFragmentDialog {
            val fragment = PlaceDeliveryInfoFragmentDialog()
            val args = Bundle()
            args.putString(DELIVERY_TIME, deliveryTime)
            args.putString(DELIVERY_RULES, deliveryRules)
            args.putString(DELIVERY_ZONES_URL, deliveryZonesUrl)
            fragment.arguments = args
            return fragment
        }
    }
}
