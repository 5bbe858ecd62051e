/*
 * Shows help text for one order and lets the user open a claim dialog. The order id comes from the
 * arguments, and each onResume asks OrderController to load the order. The controller reports back
 * through the DataLoadListener callbacks, which are registered in onActivityCreated and removed in
 * onDestroy. These callbacks drive a three-page ViewFlipper: page 0 while loading, page 1 with the
 * message and page 2 with the error text and retry button. The message depends on the payment
 * status and has an orange tappable phrase that opens either the delivery terms or the payment
 * screen.
 */
package com.mivario.eda.orders.claim

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.orders.OrderClaimDialog
import com.mivario.eda.orders.controllers.OrderController
import com.mivario.eda.orders.models.OrderDetails
import com.mivario.eda.orders.models.OrderPaymentStatus
import com.mivario.eda.payment.PaymentActivity
import com.mivario.eda.place.PlaceDeliveryInfoFragmentDialog
import kotlin.jvm.JvmStatic

class ClaimFragment : BaseFragment(), DataLoadListener {

    companion object {
        private const val ORDER_ID = "order_id"

        /**
         * Фабрика для фрагмента отправки претензии.
         * @param orderId идентификатор заказа
         */
        @JvmStatic
        fun newInstance(orderId: String?) = ClaimFragment().apply {
            // The id is stored as given, even when null; onResume then skips loading, and the
            // toolbar and dialog fall back to "0".
            arguments = Bundle().apply {
                putString(ORDER_ID, orderId)
            }
        }
    }

    /**
     * One controller per fragment, listened to for the fragment's whole life, so every load result
     * comes back through onStarted, onSucceeded or onFailed.
     */
    private var orderController = OrderController()
    /**
     * This is set only in onSucceeded. The span click handlers read it later, which works because
     * the spans exist only after a successful load.
     */
    private lateinit var orderDetails: OrderDetails

    private lateinit var flipper: ViewFlipper
    private lateinit var claimDescriptionText: TextView
    private lateinit var sendMessageButton: Button
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    /**
     * This is assigned in onResume only when the argument is present, and the retry button reuses
     * it.
     */
    private lateinit var orderId: String

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering here, before onResume starts the first getOrder, makes sure the start and
        // result callbacks reach this fragment.
        orderController.registerListener(this)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back from another screen reloads the order and
        // rebuilds the message.
        arguments?.getString(ORDER_ID)?.let {
            orderId = it
            orderController.getOrder(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_order_claim, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.let {
            // With the id 1234 the title reads "Помощь с заказом №1234"; with no argument it shows
            // №0.
            val id: String = arguments?.getString(ORDER_ID) ?: "0"
            it.setTitle("Помощь с заказом №$id")
        }
        flipper = view.findViewById(R.id.flipper)
        claimDescriptionText = view.findViewById(R.id.claim_description)
        // LinkMovementMethod makes the ClickableSpan ranges respond to taps; autoLinkMask also
        // asks for web addresses, emails and phone numbers to become links.
        claimDescriptionText.movementMethod = LinkMovementMethod.getInstance()
        claimDescriptionText.autoLinkMask =
            Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
        claimDescriptionText.setLinksClickable(true)
        sendMessageButton = view.findViewById(R.id.send_message_button)
        sendMessageButton.setOnClickListener {
            val id: String = arguments?.getString(ORDER_ID) ?: "0"
            OrderClaimDialog.newInstance(id).show(childFragmentManager, "claim_dialog")
        }
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        retryButton.setOnClickListener {
            // Retry reloads with the id saved in onResume; the callbacks then move the flipper
            // away from the error page again.
            orderController.getOrder(orderId)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        orderController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // The loading page appears only while no content is shown, so a reload after a success
            // keeps the current message visible.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 0
            }
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            orderDetails = controller.result as OrderDetails
            // If paymentInfo is null, no message is set, but page 1 is still shown with whatever
            // text the layout holds.
            orderDetails.paymentInfo?.let {
                if (it.paymentStatus == OrderPaymentStatus.PAID) {
                    claimDescriptionText.text = getPaymentOrderMessage()
                } else {
                    claimDescriptionText.text = getWithoutPaymentOrderMessage()
                }
            }
            flipper.displayedChild = 1
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            // Before any content has been shown, a failure switches to the error page with the
            // controller's message. Once content is visible, a later failure only shows a toast
            // and the message stays.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            } else {
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the paid-order text by filling the resource format with the place name, its phone and
     * the name again. The phrase "Условиям доставки" in the result is then made tappable.
     */
    private fun getPaymentOrderMessage(): SpannableString {
        with(requireContext()) {
            // Действие перехода к условиям доставки
            val openPlaceDeliveryInfoAction = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    with(orderDetails) {
                        // The dialog gets the place's delivery duty, delivery text and zones from
                        // the order loaded last.
                        PlaceDeliveryInfoFragmentDialog.newInstance(
                            place.deliveryInfo.duty,
                            place.deliveryInfo.deliveryInfo,
                            place.deliveryInfo.deliveryZones
                        ).show(childFragmentManager, "delivery_info_dialog")
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The link is drawn orange and without an underline so it matches the app
                    // style instead of the default link look.
                    ds.isUnderlineText = false
                    ds.color = requireContext().getColor(R.color.orange)
                }

            }

            // Текст из ресурсов
            val text = with(orderDetails) {
                // The span covers the first occurrence of the phrase, from its indexOf to that
                // index plus its length. For a phrase found at index 40 with length 17, the range
                // is 40 to 57.
                String.format(
                    getString(R.string.claim_order_paid),
                    place.name,
                    place.phone,
                    place.name
                )
            }

            // Строка с текстом и отформатированными частями
            val spannableString = SpannableString(text)

            // Подключение действий
            spannableString.setSpan(
                openPlaceDeliveryInfoAction,
                text.indexOf("Условиям доставки"),
                text.indexOf("Условиям доставки") + "Условиям доставки".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return spannableString
        }
    }

    /**
     * Builds the unpaid-order text from the place name and makes the phrase "Оплатить заказ можно
     * здесь." open the payment screen.
     */
    private fun getWithoutPaymentOrderMessage(): SpannableString {
        with(requireContext()) {
            // Действие перехода к оплате
            val openPaymentAction = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    with(orderDetails) {
                        // PaymentActivity is started only when the order has a payment link, which
                        // is passed as the "payment_url" extra; otherwise a toast reports the
                        // error.
                        paymentInfo?.paymentLink?.let {
                            this@ClaimFragment.startActivity(
                                Intent(
                                    requireContext(),
                                    PaymentActivity::class.java
                                ).putExtra("payment_url", it)
                            )
                            // The claim activity finishes right after starting PaymentActivity, so
                            // it is removed from the back stack.
                            requireActivity().finish()
                        } ?: Toast.makeText(
                            context,
                            "При попытке оплаты произошла ошибка.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = requireContext().getColor(R.color.orange)
                }
            }

            // Текст из ресурсов
            val text =
                String.format(getString(R.string.claim_order_without_paid), orderDetails.place.name)

            // Строка с текстом и отформатированными частями
            val spannableString = SpannableString(text)

            // Подключение действий
            spannableString.setSpan(
                openPaymentAction,
                text.indexOf("Оплатить заказ можно здесь."),
                text.indexOf("Оплатить заказ можно здесь.") + "Оплатить заказ можно здесь.".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The phrase is 27 characters long, so the span ends 27 positions after its first
            // occurrence in the formatted text.
            return spannableString
        }
    }
}
