/*
 * Shows a dialog where the user writes a free-text claim about an order and sends it through
 * OrderController. newInstance stores the order id in the fragment arguments, and onCreateDialog
 * builds an AlertDialog around a single EditText. Once the dialog is shown, the positive button
 * gets its own click handler, which checks the trimmed text, creates a new controller and
 * listener, and sends the claim. The listener turns the button off while the request runs, removes
 * itself from the controller when the request ends, and closes the dialog only on a true result.
 */
package com.mivario.eda.orders

import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.orders.controllers.OrderController

class OrderClaimDialog: DialogFragment() {

    private lateinit var inputText: EditText

    /**
     * Rounds by adding 0.5 before truncating to Int; for example, 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28 px. It reads resources, so it works only while the fragment is attached.
     */
    private fun convertToPx(dp: Int) = (dp * resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The lateinit field is set here and read later by the click handler, so that handler must
        // not run before this method.
        inputText = EditText(context)
        inputText.hint = "Введите ваш комментарий"

        val layout = LinearLayout(activity)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = convertToPx(10)
        params.rightMargin = convertToPx(10)
        inputText.layoutParams = params
        layout.addView(inputText)

        val builder = AlertDialog.Builder(requireActivity())
                .setView(layout)
                .setTitle("Помощь с заказом")
                .setMessage(R.string.claim_order_text)
                .setPositiveButton("Отправить", null)
                .setNegativeButton("Отмена", null)

        val dialog = builder.create()
        // The handler is set in the show listener because getButton returns the button only after
        // the dialog is shown. Replacing its click listener stops AlertDialog from closing the
        // dialog on every tap, so failed validation keeps it open.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            button.setOnClickListener {
                // Both checks use the trimmed text, but the untrimmed text is sent; "  ab  "
                // passes as length 2 and is sent with its spaces.
                if (inputText.text.toString().trim().isEmpty()) {
                    inputText.error = "Обязательно для заполнения"
                    return@setOnClickListener
                } else if (inputText.text.toString().trim().length > 4000) {
                    inputText.error = "Сообщение должно быть не более 4000 символов"
                    return@setOnClickListener
                }

                // Each valid tap creates a new listener and controller, and onStarted turns the
                // button off so no second request starts while one is running.
                val claimOrderListener = object : DataLoadListener {
                    override fun onStarted(controller: BaseController<*, *>) {
                        button.isEnabled = false
                    }

                    override fun onSucceeded(controller: BaseController<*, *>) {
                        controller.unregisteredListener(this)
                        if (isAdded) {
                            // A false result leaves the dialog open with the button enabled
                            // again, so the claim can be sent once more.
                            if (controller.result as Boolean) {
                                Toast.makeText(context, "Ваше сообщение успешно отправлено.", Toast.LENGTH_SHORT)
                                        .show()
                                dismiss()
                            } else button.isEnabled = true
                        }
                    }

                    override fun onFailed(controller: BaseController<*, *>) {
                        button.isEnabled = true
                        controller.unregisteredListener(this)
                        if (isAdded) {
                            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // A missing bundle or key gives an empty id, which is still passed to claimOrder.
                val orderId = arguments?.getString(ORDER_ID, "") ?: ""
                val orderController = OrderController().registerListener(claimOrderListener)
                orderController.claimOrder(orderId, inputText.text.toString())
            }

            // The cast is nullable because findViewById may not find the message view;
            // LinkMovementMethod lets link spans in the message text respond to taps.
            val textView = dialog.findViewById(android.R.id.message) as TextView?
            textView?.movementMethod = LinkMovementMethod.getInstance()
        }

        return dialog
    }

    companion object {

        private const val ORDER_ID = "order_id"

        /**
         * The id goes into the arguments bundle so the recreated fragment can still read it from
         * arguments.
         */
        fun newInstance(orderId: String) = OrderClaimDialog().apply {
            arguments = Bundle().apply {
               putString(ORDER_ID, orderId)
            }
        }
    }
}
