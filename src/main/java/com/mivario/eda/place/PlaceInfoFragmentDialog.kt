/*
 * Shows a place's details in a bottom sheet, loaded by id through a PlaceDetailsController and
 * displayed in a ViewFlipper with wait, content and error pages. setupDialog inflates the layout
 * and binds every view. onActivityCreated then registers this fragment as the controller's
 * listener and requests the details. The onStarted, onSucceeded and onFailed callbacks switch the
 * flipper page, and onDestroy unregisters the listener. Once the content page is showing, later
 * start or failure callbacks leave it in place.
 */
package com.mivario.eda.place

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.place.controllers.PlaceDetailsController
import com.mivario.eda.place.models.PlaceDetails
import kotlin.jvm.JvmStatic

class PlaceInfoFragmentDialog : BottomSheetDialogFragment(), DataLoadListener {

    /**
     * Each dialog owns its own controller, and the retry button reuses it.
     */
    private val placeController: PlaceDetailsController = PlaceDetailsController()
    private lateinit var flipper: ViewFlipper
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var phoneLayout: View
    private lateinit var placePhone: TextView
    private lateinit var placeSchedule: TextView
    private lateinit var placeDeliveryTime: TextView
    private lateinit var placeDeliveryRules: TextView
    private lateinit var placeCompanyInfo: TextView
    private lateinit var placeOpenState: TextView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        placeController.registerListener(this)
        // By this point setupDialog has already bound the lateinit views, so the callbacks can
        // touch them. If the arguments are missing, the id passed is null.
        placeController.getPlaceDetails(arguments?.getString(PLACE_ID))
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView: View = View.inflate(context, R.layout.dialog_place_info, null)
        flipper = contentView.findViewById(R.id.flipper)
        retryButton = contentView.findViewById(R.id.retry_button)
        // Retry re-reads the id from the arguments, so it repeats the same request as the first
        // load.
        retryButton.setOnClickListener { placeController.getPlaceDetails(arguments?.getString(PLACE_ID)) }
        errorMessage = contentView.findViewById(R.id.error_text)
        phoneLayout = contentView.findViewById(R.id.phone_layout)
        placePhone = contentView.findViewById(R.id.place_phone)
        placeSchedule = contentView.findViewById(R.id.place_schedule)
        placeDeliveryTime = contentView.findViewById(R.id.place_delivery_time)
        placeDeliveryRules = contentView.findViewById(R.id.place_delivery_rules)
        placeCompanyInfo = contentView.findViewById(R.id.place_company_info)
        placeOpenState = contentView.findViewById(R.id.place_open_state)
        dialog.setContentView(contentView)
    }

    override fun onDestroy() {
        super.onDestroy()
        placeController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // The isAdded check skips updates once the fragment is detached. While the content page is
        // visible, a new load does not replace it with the wait page.
        if (isAdded) if (flipper.displayedChild != CONTENT_LAYOUT) {
            flipper.displayedChild = PLEASE_WAIT_LAYOUT
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // The cast relies on this listener being registered only with placeController, whose
            // result is a PlaceDetails.
            val details: PlaceDetails = controller.result as PlaceDetails
            placePhone.text = details.phone
            placeSchedule.text = details.schedule.duty
            placeDeliveryTime.text = details.deliveryInfo.duty
            placeDeliveryRules.text = details.deliveryInfo.deliveryInfo
            placeCompanyInfo.text = details.companyInfo
            // The click listener captures this particular details object, and each later success
            // replaces the listener.
            phoneLayout.setOnClickListener {
                val intent: Intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does
                // not place the call.
                intent.data = Uri.parse("tel:" + details.phone)
                startActivity(intent)
            }
            if (details.schedule.isOpen) {
                placeOpenState.text = "Сейчас открыто"
                placeOpenState.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_button_green)
            } else {
                placeOpenState.text = "Сейчас закрыто"
                placeOpenState.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_button_red)
            }
            flipper.displayedChild = CONTENT_LAYOUT
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        // A failure after content is shown changes nothing, and the error text is set only when
        // switching to the error page.
        if (isAdded) if (flipper.displayedChild != CONTENT_LAYOUT) {
            flipper.displayedChild = ERROR_LAYOUT
            errorMessage.text = controller.errorMessage
        }
    }

    companion object {
        private const val PLACE_ID: String = "place_id"
        /**
         * These values are child indexes into the flipper, so they must follow the order of its
         * children in dialog_place_info.
         */
        const val PLEASE_WAIT_LAYOUT: Int = 0
        const val CONTENT_LAYOUT: Int = 1
        const val ERROR_LAYOUT: Int = 2

        @JvmStatic
        fun newInstance(placeId: String): PlaceInfoFragmentDialog {
            val dialog: PlaceInfoFragmentDialog = PlaceInfoFragmentDialog()
            val args: Bundle = Bundle()
            args.putString(PLACE_ID, placeId)
            dialog.arguments = args
            return dialog
        }
    }
}
