/*
 * Shows a list of orders in a RecyclerView built on BaseAdapter, which supplies items, context and
 * the ITEM view type. OrderItemViewHolder.bind fills each row and chooses the action buttons from
 * the order's status and flags. A tap on the row goes to clickItemOrderListener. The cancel, done,
 * pay and review buttons share one handler, which logs analytics and passes the order with an
 * Action to clickItemOrderActionListener. setOrder swaps in an updated order by id and redraws
 * only its row.
 */
package com.mivario.eda.orders.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.listeners.OnOrderItemActionClickListener
import com.mivario.eda.base.listeners.OnOrderItemClickListener
import com.mivario.eda.main.GlideApp
import com.mivario.eda.orders.models.Order
import com.mivario.eda.orders.models.OrderStatus

class OrdersAdapter (context: Context) : BaseAdapter(context) {

   override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
       return OrderItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))
   }

   /**
    * Stays null until it is set, and row taps are dropped while it is null because bind calls it
    * through a safe call.
    */
   var clickItemOrderListener: OnOrderItemClickListener? = null

   fun setOnOrderItemClickListener(listener: OnOrderItemClickListener) {
       clickItemOrderListener = listener
   }

    /**
     * While this is null, button taps are still logged to analytics but reach no handler.
     */
    var clickItemOrderActionListener: OnOrderItemActionClickListener? = null

    fun setOnOrderItemActionListener(listener: OnOrderItemActionClickListener) {
       clickItemOrderActionListener = listener
    }

    /**
     * Replaces the first item that is an Order with the same id and notifies only that position.
     * For example, an updated order 42 at index 3 overwrites index 3 and triggers
     * notifyItemChanged(3). If no item matches, nothing changes.
     */
    fun setOrder(order: Order) {
        for (o in items) {
            if (o is Order && o.id == order.id) {
                items[items.indexOf(o)] = order
                notifyItemChanged(items.indexOf(order))
                break
            }
        }
    }

    /**
     * Only the ITEM view type is bound here, and any other type leaves the holder untouched.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        when (viewType) {
            ITEM -> {
                val vh = holder as OrderItemViewHolder
                vh.bind(items[position] as Order)
            }
        }
    }

    inner class OrderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val placeName: TextView = itemView.findViewById(R.id.place_name)
        private val placeType: TextView = itemView.findViewById(R.id.place_type)
        private val placeCity: TextView = itemView.findViewById(R.id.place_city)
        private val placeLogo: ImageView = itemView.findViewById(R.id.place_logo)
        private val totalSum: TextView = itemView.findViewById(R.id.total_sum)
        private val orderStatus: TextView = itemView.findViewById(R.id.order_status)
        private val orderNumber: TextView = itemView.findViewById(R.id.order_id)
        private val orderDate: TextView = itemView.findViewById(R.id.order_date)
        private val orderReview: Button = itemView.findViewById(R.id.order_review)
        private val orderDone: Button = itemView.findViewById(R.id.order_done)
        private val orderCancel: Button = itemView.findViewById(R.id.order_cancel)
        private val orderPay: Button = itemView.findViewById(R.id.order_pay)
        private val orderDeliveryTime: TextView = itemView.findViewById(R.id.delivery_time)
        private val orderAddress: TextView = itemView.findViewById(R.id.order_address)

        fun bind(order: Order) {
            placeName.text = order.place.name

            if (order.place.type.isNullOrEmpty())
                placeType.visibility = View.GONE
            else {
                placeType.visibility = View.VISIBLE
                placeType.text = order.place.type
            }

            placeCity.text = order.place.city

            // ProposedCancel and CanceledByUser share one fixed canceled label, and every other
            // status shows its own toTitle().
            orderStatus.text = when(order.status) {
                OrderStatus.ProposedCancel, OrderStatus.CanceledByUser -> {
                    "Отменен"
                }
                else -> {
                    order.status.toTitle()
                }
            }

            orderNumber.text = "Заказ №${order.id}"
            orderDate.text = order.createDate

            // Delivery cost appears only when it is positive: with a total of 1200 and delivery
            // 150 both amounts are shown, and with delivery 0 only the 1200 is shown.
            if (order.deliveryPrice > 0) {
                totalSum.text = "Сумма заказа: ${order.totalSum} ₽, доставка: ${order.deliveryPrice} ₽"
            } else
                totalSum.text = "Сумма заказа: ${order.totalSum} ₽"


            // A null or empty delivery time hides the line. Otherwise the label is worded for
            // cooking time on self-export orders and for delivery time on all others.
            if (order.deliveryTime.isNullOrEmpty())
                orderDeliveryTime.visibility = View.GONE
            else {
                orderDeliveryTime.visibility = View.VISIBLE
                orderDeliveryTime.text =
                    if (order.isSelfExport)
                        "Когда приготовить: ${order.deliveryTime}"
                    else
                        "Время доставки: ${order.deliveryTime}"
            }

            orderAddress.text = "Адрес: ${order.details.address}"

            // The first label is used only when the order is rated and can no longer be reviewed;
            // every other combination gets the second label.
            if (order.isRated && !order.isCanBeReviewed)
                orderReview.text = "Оценка"
            else
                orderReview.text = "Оценить"

            orderCancel.setOnClickListener(this)
            orderReview.setOnClickListener(this)
            orderDone.setOnClickListener(this)
            orderPay.setOnClickListener(this)

            // Sets the buttons for each status group. Statuses that are not listed keep whatever
            // visibility the recycled row had before.
            when(order.status) {
                OrderStatus.CanceledByUser, OrderStatus.ProposedCancel,
                OrderStatus.Done, OrderStatus.Canceled -> {
                    orderReview.visibility = View.VISIBLE
                    orderCancel.visibility = View.GONE
                    orderDone.visibility = View.GONE
                    orderPay.visibility = View.GONE
                }
                OrderStatus.Accepted, OrderStatus.Cooking, OrderStatus.Delivered -> {
                    orderReview.visibility = View.GONE
                    orderCancel.visibility = View.VISIBLE
                    orderDone.visibility = View.VISIBLE
                    orderPay.visibility = View.GONE
                }
                OrderStatus.New -> {
                    orderCancel.visibility = View.VISIBLE
                    orderReview.visibility = View.GONE
                    orderDone.visibility = View.GONE
                    orderPay.visibility = View.GONE
                }
                OrderStatus.AwaitingPayment -> {
                    orderCancel.visibility = View.VISIBLE
                    orderReview.visibility = View.GONE
                    orderDone.visibility = View.GONE
                    orderPay.visibility = View.VISIBLE
                }
                else -> {}
            }

            // These two lines override the status block for done and review, so only the flags
            // decide them. For example, a Done order that is neither reviewable nor rated ends up
            // with no review button.
            orderDone.visibility = if (order.isCanBeDone) View.VISIBLE else View.GONE
            orderReview.visibility = if (order.isCanBeReviewed || order.isRated) View.VISIBLE else View.GONE

            // Picks the status badge background using the same status groups as the buttons. Here
            // ProposedCancel and CanceledByUser share the canceled look with Canceled.
            when(order.status) {
                OrderStatus.CanceledByUser, OrderStatus.ProposedCancel, OrderStatus.Canceled ->
                    orderStatus.background = ContextCompat.getDrawable(context!!, R.drawable.order_canceled)
                OrderStatus.Accepted, OrderStatus.Cooking, OrderStatus.Delivered ->
                    orderStatus.background = ContextCompat.getDrawable(context!!, R.drawable.order_accepted)
                OrderStatus.New ->
                    orderStatus.background = ContextCompat.getDrawable(context!!, R.drawable.order_new)
                OrderStatus.AwaitingPayment ->
                    orderStatus.background = ContextCompat.getDrawable(context!!, R.drawable.order_awaiting_payment)
                OrderStatus.Done ->
                    orderStatus.background = ContextCompat.getDrawable(context!!, R.drawable.order_done)
                else -> {}
            }

            GlideApp.with(context!!)
                .load(order.place.imageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .into(placeLogo)

            // This listener is set on every bind, so the click reports the order now shown in this
            // row.
            itemView.setOnClickListener {
                clickItemOrderListener?.onClick(order)
            }
        }

        /**
         * All four buttons use this holder as their listener, so the cast to Button holds. The
         * event records the button's text, and any id other than cancel, done or pay (that is,
         * order_review) maps to REVIEW.
         */
        override fun onClick(v: View?) {
            // adapterPosition is read at click time to get the current item; it is NO_POSITION
            // while the row is being removed or a layout is pending, and such a click is ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            Analytics.trackEvent("Список заказов", mapOf(
                "Нажатие кнопки" to (v as Button).text))

            // The order is read from items when the click happens rather than captured at bind, so
            // an order swapped in by setOrder is the one reported.
            clickItemOrderActionListener?.onClick(items[adapterPosition] as Order,
                when(v.id) {
                    R.id.order_cancel -> OnOrderItemActionClickListener.Action.CANCEL
                    R.id.order_done -> OnOrderItemActionClickListener.Action.DONE
                    R.id.order_pay -> OnOrderItemActionClickListener.Action.PAY
                    else -> OnOrderItemActionClickListener.Action.REVIEW
                }
            )
        }
    }
}
