/*
 * Asks the user to confirm finishing an order, sends the request through a new OrderController and
 * passes the returned Order to the parent fragment. onAttach binds the parent fragment as the
 * callback, and onCreateDialog reads the order id from the arguments and builds a yes/no
 * AlertDialog. Once shown, the Yes button gets a handler that runs doneOrder; on success the
 * parent is told and the dialog closes, and on failure the error message appears as a toast.
 */
package com.mivario.eda.orders

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.orders.controllers.OrderController
import com.mivario.eda.orders.models.Order

class OrderDoneDialog : DialogFragment() {

    var onDoneOrderListener: OnDoneOrderListener? = null

    private var orderId = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A null parentFragment casts to null without error, so a dialog hosted directly by an
            // activity simply has no callback. A parent that does not implement the interface
            // throws a ClassCastException naming it.
            onDoneOrderListener = parentFragment as OnDoneOrderListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$parentFragment must implement OnDoneOrderListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without the argument, orderId stays an empty string and is still sent to doneOrder.
        arguments?.getString(ORDER_ID)?.let { orderId = it }

        val builder = AlertDialog.Builder(requireActivity())
                .setTitle("Завершить заказ?")
                .setPositiveButton("Да", null)
                .setNegativeButton("Нет", null)

        val dialog = builder.create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            // Set after showing so the dialog stays open until the request finishes; the button
            // is disabled while the request runs, so repeated taps start no more requests.
            button.setOnClickListener {
                val doneOrderListener = object : DataLoadListener {
                    override fun onStarted(controller: BaseController<*, *>) {
                        button.isEnabled = false
                    }

                    override fun onSucceeded(controller: BaseController<*, *>) {
                        controller.unregisteredListener(this)
                        // The button is turned back on before the type check, so a result that is
                        // not an Order leaves the dialog open and usable with nothing shown.
                        button.isEnabled = true
                        if (controller.result is Order) {
                            val order = controller.result as Order
                            // Like the failure path, the dialog and its parent are touched only
                            // while added; after a rotation both are gone.
                            if (isAdded) {
                                onDoneOrderListener?.onDoneOrder(order)
                                dismiss()
                            }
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

                OrderController().registerListener(doneOrderListener).doneOrder(orderId)
            }
        }

        return dialog
    }

    /**
     * Implemented by the parent fragment, which receives the finished order just before the dialog
     * closes.
     */
    interface OnDoneOrderListener {
        fun onDoneOrder(order: Order)
    }

    companion object {

        private const val ORDER_ID = "order_id"

        /**
         * Keeping the id in the arguments lets onCreateDialog read it again after the fragment is
         * recreated.
         */
        fun newInstance(orderId: String) = OrderDoneDialog().apply {
            arguments = Bundle().apply {
                putString(ORDER_ID, orderId)
            }
        }
    }
}
