/*
 * Confirmation dialog that asks for a cancellation reason and cancels the order on the server. The
 * parent fragment must implement OnCancelOrderListener, which is checked in onAttach. newInstance
 * stores the order id and an optional notice in the arguments, and onCreateDialog builds the input
 * field from them. The positive button's handler is attached once the dialog is shown. It checks
 * that the reason is not blank and then calls OrderController.cancelOrder. On success it passes
 * the returned Order to the parent and dismisses the dialog. On failure it shows a toast and
 * leaves the dialog open.
 */
package com.mivario.eda.orders

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.orders.controllers.OrderController
import com.mivario.eda.orders.models.Order

class OrderCancelDialog : DialogFragment() {

    interface OnCancelOrderListener {
        fun onCancelOrder(cancelledOrder: Order)
    }

    var onCancelDialogOrderListener: OnCancelOrderListener? = null

    override fun onAttach(context: Context) {
        // A null parent fragment gives a null listener without an error. A parent that doesn't
        // implement the interface fails here with a ClassCastException whose message names that
        // fragment.
        try {
            onCancelDialogOrderListener = parentFragment as OnCancelOrderListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$parentFragment must implement OnCancelOrderListener")
        }
        super.onAttach(context)
    }

    private fun convertToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28 px.
        return (dp * scale + 0.5f).toInt()
    }

    private lateinit var inputText: EditText
    private var orderId: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        inputText = EditText(context)
        inputText.hint = "Причина отмены заказа"
        val layout = LinearLayout(activity)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = convertToPx(10)
        params.rightMargin = convertToPx(10)
        inputText.layoutParams = params
        layout.addView(inputText)

        // A missing argument leaves orderId as "", and that empty id is what would be sent to
        // cancelOrder.
        arguments?.let { orderId = it.getString(ORDER_ID, "") }

        // Restores a reason the user had already typed when the dialog is recreated, for example
        // after rotation.
        if (savedInstanceState != null) {
            val commentText = savedInstanceState.getString(COMMENT_TEXT)
            inputText.setText(commentText)
        }

        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setView(layout)
        dialog.setTitle("Отменить заказ?")
        val message = arguments?.getCharSequence(NOTICE_TEXT, null)
        message?.let { dialog.setMessage(it) }
        // A null handler here would still dismiss the dialog on click. The real handler is set in
        // the show listener, where it can keep the dialog open when the reason is empty.
        dialog.setPositiveButton("Да", null)
        dialog.setNegativeButton("Нет", null)
        val alertDialog = dialog.create()

        val self = this

        alertDialog.setOnShowListener {

            val positive: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.setOnClickListener {
                // A reason made only of whitespace counts as empty. The field shows an error and
                // the dialog stays open.
                if (self.inputText.text.toString().trim().isEmpty()) {
                    self.inputText.error = "Введите причину отмены заказа."
                    return@setOnClickListener
                }

                val order_controller = OrderController()
                order_controller.registerListener(object : DataLoadListener {
                    override fun onStarted(controller: BaseController<*, *>) {
                    }

                    override fun onSucceeded(controller: BaseController<*, *>) {
                        // The listener unregisters itself on both success and failure, so each
                        // request's listener handles exactly one result.
                        controller.unregisteredListener(this)

                        // The reply can arrive after the dialog has been detached, so the parent
                        // is notified only while the dialog is still added. A result that is not
                        // an Order changes nothing, and the dialog stays open.
                        if (self.isAdded && (controller.result is Order)) {
                            self.onCancelDialogOrderListener?.onCancelOrder(controller.result as Order)
                            self.dismiss()
                        }

                    }

                    override fun onFailed(controller: BaseController<*, *>) {
                        controller.unregisteredListener(this)
                        if (self.isAdded) Toast.makeText(
                            self.context,
                            controller.errorMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
                order_controller.cancelOrder(self.orderId, self.inputText.text.toString())
            }

            // Makes links in the optional notice message clickable.
            val textView = alertDialog.findViewById(android.R.id.message) as TextView?
            textView?.movementMethod = LinkMovementMethod.getInstance()
        }
        return alertDialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ORDER_ID, orderId)
        // The reason saved here under COMMENT_TEXT is read back in onCreateDialog.
        outState.putString(COMMENT_TEXT, inputText.text.toString())
    }

    companion object {
        private const val NOTICE_TEXT = "notice_text"
        private const val ORDER_ID = "order_id"
        private const val COMMENT_TEXT = "comment_text"

        /**
         * When noticeText is null, no message is set and the dialog shows only its title and the
         * input field.
         */
        fun newInstance(orderId: String, noticeText: CharSequence? = null): OrderCancelDialog {
            return OrderCancelDialog().apply {
                arguments = Bundle().apply {
                    putString(ORDER_ID, orderId)
                    putCharSequence(NOTICE_TEXT, noticeText)
                }
            }
        }
    }
}
