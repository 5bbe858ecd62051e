/*
 * Shows one order on screen. It loads the order by id through an OrderController, fills the views
 * from the returned OrderDetails, and offers actions that depend on the order status: cancel, mark
 * done, review, call, repeat, pay and claim. The fragment is the controller's DataLoadListener:
 * onResume calls getOrder, onSucceeded passes the result to fillDetails, and onFailed shows an
 * error page or a toast. A ViewFlipper switches between the loading page (0), the content (1) and
 * the error page (2). The order is fetched again on a matching local "change_status" broadcast,
 * after the cancel or done dialogs report back, when the payment countdown ends, and a few seconds
 * after a successful online payment.
 */
package com.mivario.eda.orders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.dividers.DottedDividerItemDecoration
import com.mivario.eda.cart.CartActivity
import com.mivario.eda.main.GlideApp
import com.mivario.eda.orders.adapters.OrderDishesAdapter
import com.mivario.eda.orders.claim.ClaimActivity
import com.mivario.eda.orders.controllers.OrderController
import com.mivario.eda.orders.models.Order
import com.mivario.eda.orders.models.OrderDetails
import com.mivario.eda.orders.models.OrderPaymentStatus
import com.mivario.eda.orders.models.OrderStatus
import com.mivario.eda.payment.PaymentActivity
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.reviews.orders.OrderReviewActivity

import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Implements the cancel and done dialog listener interfaces so those dialogs can call back here.
 * The fragment then re-fetches the order to show its new status.
 */
class OrderDetailsFragment : BaseFragment(),
    DataLoadListener,
    OrderCancelDialog.OnCancelOrderListener,
    OrderDoneDialog.OnDoneOrderListener{

    /**
     * Bound to the main looper, so the delayed re-fetch posted in checkOnlinePayment runs on the
     * UI thread, where the views can be touched.
     */
    private val checkOrderTimerHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onResume from the fragment arguments. Every getOrder call and every dialog or
     * activity launch reads it, so none of them may run before that.
     */
    private lateinit var orderId: String
    /**
     * Assigned only in fillDetails. The claim menu and the cancel, logo, call and pay handlers
     * read it, so they assume at least one load has succeeded.
     */
    private lateinit var orderDetails: OrderDetails
    /**
     * Child 1 holds the filled content. onStarted switches to child 0 and onFailed to child 2, and
     * both check for index 1 first so that a refresh never hides content already shown.
     */
    private lateinit var flipper: ViewFlipper
    /**
     * Registered in onActivityCreated and unregistered in onDestroy. Every getOrder result from it
     * arrives in onSucceeded or onFailed below.
     */
    private var orderController = OrderController()
    private lateinit var placeLogo: ImageView
    private lateinit var placeName: TextView
    private lateinit var placeType: TextView
    private lateinit var placeCity: TextView
    private lateinit var orderStatus: TextView
    private lateinit var orderPaymentStatus: TextView
    private lateinit var orderUserPhone: TextView
    private lateinit var orderUserPhoneLayout: View
    private lateinit var orderUserName: TextView
    private lateinit var orderUserNameLayout: View
    private lateinit var orderAddress: TextView
    private lateinit var orderAddressLayout: View
    private lateinit var orderDeliveryTime: TextView
    private lateinit var deliveryTimeLabel: TextView
    private lateinit var orderDeliveryTimeLayout: View
    private lateinit var orderUpdate: TextView
    private lateinit var orderUpdateLayout: View
    private lateinit var orderDate: TextView
    private lateinit var orderDateLayout: View
    private lateinit var orderPersonCount: TextView
    private lateinit var orderPersonCountLayout: View
    private lateinit var doNotCall: CheckBox
    private lateinit var paymentMode: CheckBox
    private lateinit var orderUserComment: TextView
    private lateinit var orderUserCommentLayout: View
    private lateinit var orderRefuseComment: TextView
    private lateinit var orderRefuseCommentLayout: View
    private lateinit var orderDiscountCardNumber: TextView
    private lateinit var orderDiscountCardLayout: View
    private lateinit var orderDishList: RecyclerView
    private lateinit var orderDiscountSum: TextView
    private lateinit var orderTotalSum: TextView
    private lateinit var orderDeliveryPrice: TextView
    private lateinit var orderCancel: Button
    private lateinit var orderReview: Button
    private lateinit var orderCall: Button
    private lateinit var orderRepeat: Button
    private lateinit var orderDone: Button
    private lateinit var orderPay: Button
    /**
     * Non-null only while the payment-wait dialog is up. showPaymentProgressDialog checks it, so
     * repeated fillDetails calls never stack a second dialog.
     */
    private var checkOrderProgressDialog: AlertDialog? = null
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    /**
     * Holds the running payment-deadline timer so that startCountdown can replace it and onDestroy
     * can stop it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Re-fetches only when the broadcast carries this fragment's order id. Broadcasts for other
     * orders, and broadcasts with no id extra, are ignored.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val orderId: String? = it.getStringExtra(ORDER_ID)
                orderId?.let {id ->
                    if (id == this@OrderDetailsFragment.orderId)
                        // The non-null local extra is passed here; it has already been checked
                        // equal to the field.
                        orderController.getOrder(orderId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Детали заказа", mapOf("Просмотр" to ""))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering here puts the listener in place before onResume issues the first getOrder,
        // so the first result is not missed.
        orderController.registerListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the payment, review, claim or place screens
        // reloads the order. If the argument is missing, nothing is loaded and orderId stays
        // unset.
        arguments?.let { arg ->
            arg.getString(ORDER_ID)?.let {
                orderId = it
                toolbar?.title = "Заказ №$orderId"
                orderController.getOrder(orderId)
            }
        }
    }

    override fun onStart() {
        val intentFilter = IntentFilter("change_status")
        // Listens only for the "change_status" action on the app-local broadcast bus.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, intentFilter)
        super.onStart()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer and the pending payment re-fetch ends their callbacks, which would
        // otherwise keep writing to orderPay and re-fetching the order.
        countDownTimer?.cancel()
        checkOrderTimerHandler.removeCallbacksAndMessages(null)
        hidePaymentProgressDialog()
        orderController.unregisteredListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_order, container, false)

        // toolbar comes from BaseFragment. The inflated menu supplies the claim item that
        // fillDetails makes visible.
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.main_menu)
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.claim) {
                // Finished or cancelled orders open a claim dialog inside this fragment. Any other
                // status opens ClaimActivity with the order id.
                when (orderDetails.status) {
                    OrderStatus.Done, OrderStatus.Canceled, OrderStatus.CanceledByUser, OrderStatus.ProposedCancel ->
                        OrderClaimDialog.newInstance(orderId).show(childFragmentManager, "claim_dialog")
                    else -> {
                        val intent = Intent(context, ClaimActivity::class.java)
                        startActivity(intent.putExtra(ORDER_ID, orderId))
                    }
                }
            }
            // Returns true for every menu item, so all clicks count as handled, not just claim.
            true
        }
        flipper = view.findViewById(R.id.flipper)

        placeName = view.findViewById(R.id.place_name)
        // Tapping the name runs the logo's click listener, so both lead to the same place screen.
        placeName.setOnClickListener {
            placeLogo.callOnClick()
        }
        placeType = view.findViewById(R.id.place_type)
        placeCity = view.findViewById(R.id.place_city)
        placeLogo = view.findViewById(R.id.place_logo)
        orderStatus = view.findViewById(R.id.order_status)
        orderPaymentStatus = view.findViewById(R.id.order_payment_status)
        orderUserPhoneLayout = view.findViewById(R.id.order_phone_layout)
        orderUserPhone = view.findViewById(R.id.order_user_phone)
        orderUserNameLayout = view.findViewById(R.id.order_name_layout)
        orderUserName = view.findViewById(R.id.order_user_name)
        orderAddressLayout = view.findViewById(R.id.order_address_layout)
        orderAddress = view.findViewById(R.id.order_address)
        orderDeliveryTimeLayout = view.findViewById(R.id.order_delivery_time_layout)
        deliveryTimeLabel = view.findViewById(R.id.user_delivery_time_label)
        orderDeliveryTime = view.findViewById(R.id.order_delivery_time)
        orderUpdateLayout = view.findViewById(R.id.order_change_layout)
        orderUpdate = view.findViewById(R.id.update_date)
        orderDateLayout = view.findViewById(R.id.order_date_layout)
        orderDate = view.findViewById(R.id.order_date)
        orderPersonCountLayout = view.findViewById(R.id.order_persons_count_layout)
        orderPersonCount = view.findViewById(R.id.order_person_count)
        doNotCall = view.findViewById(R.id.do_not_call)
        paymentMode = view.findViewById(R.id.payment_mode)
        orderUserCommentLayout = view.findViewById(R.id.order_comment_layout)
        orderUserComment = view.findViewById(R.id.order_user_comment)
        orderRefuseCommentLayout = view.findViewById(R.id.order_refuse_comment_layout)
        orderRefuseComment = view.findViewById(R.id.order_refuse_comment)
        orderDiscountCardLayout = view.findViewById(R.id.order_discount_card_layout)
        orderDiscountCardNumber = view.findViewById(R.id.discount_card)
        orderDishList = view.findViewById(R.id.order_dish_list)
        orderDishList.layoutManager = LinearLayoutManager(context)
        orderDishList.addItemDecoration(
            DottedDividerItemDecoration(
                context
            )
        )
        orderDiscountSum = view.findViewById(R.id.order_discount_sum)
        orderTotalSum = view.findViewById(R.id.order_total_sum)
        orderDeliveryPrice = view.findViewById(R.id.order_delivery_price)
        orderCancel = view.findViewById(R.id.order_cancel)
        orderCancel.setOnClickListener {
            Analytics.trackEvent(
                "Детали заказа",
                mapOf("Нажатие кнопки" to orderCancel.text)
            )

            // Stays null unless the order is paid and its status is New or Accepted. For example,
            // a paid order that is Cooking gets no extra cancel text.
            var description: CharSequence? = null
            orderDetails.paymentInfo?.let { paymentInfo ->
                if (paymentInfo.paymentStatus == OrderPaymentStatus.PAID) {
                    if (orderDetails.status == OrderStatus.New) {
                        description = getText(R.string.cancel_order_paid_and_new_text)
                    }
                    else if (orderDetails.status == OrderStatus.Accepted) {
                        description = getText(R.string.cancel_order_paid_and_accepted_text)
                    }
                }
            }
            OrderCancelDialog.newInstance(orderId, description)
                .show(childFragmentManager, "cancel_order_dialog")
        }
        orderDone = view.findViewById(R.id.order_done)
        orderDone.setOnClickListener {
            Analytics.trackEvent(
                "Детали заказа",
                mapOf("Нажатие кнопки" to orderDone.text)
            )

            // The done dialog reports back through onDoneOrder.
            OrderDoneDialog.newInstance(orderId)
                .show(childFragmentManager, "done_order_dialog")
        }
        orderReview = view.findViewById(R.id.order_review)
        orderReview.setOnClickListener {
            Analytics.trackEvent(
                "Детали заказа",
                mapOf("Нажатие кнопки" to orderReview.text)
            )

            val intent = Intent(context, OrderReviewActivity::class.java)
            startActivity(intent.putExtra(ORDER_ID, orderId))
        }
        placeLogo.setOnClickListener {
            Analytics.trackEvent(
                "Детали заказа",
                mapOf("Переход к заведению" to "")
            )

            val intent = Intent(context, PlaceDetailsActivity::class.java)
            // Opens the place under the "place_id" extra, using the id from the last loaded
            // details.
            startActivity(intent.putExtra("place_id", orderDetails.place.id))
        }
        orderCall = view.findViewById(R.id.order_call)
        orderCall.setOnClickListener {
            Analytics.trackEvent(
                "Детали заказа",
                mapOf("Нажатие кнопки" to orderCall.text)
            )

            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL only opens the dialer with the place's number filled in; the user still
            // has to start the call.
            intent.data = Uri.parse("tel:${orderDetails.place.phone}")
            startActivity(intent)
        }
        orderRepeat = view.findViewById(R.id.order_repeat)
        orderRepeat.setOnClickListener {
            Analytics.trackEvent(
                "Детали заказа",
                mapOf("Нажатие кнопки" to orderRepeat.text)
            )
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("Внимание")
            builder.setMessage("Повторить заказ?")
            // Uses a separate controller with a one-off listener, so the repeat result never
            // reaches this fragment's onSucceeded. The listener unregisters itself on either
            // outcome, and the isAdded checks mean it navigates or alerts only while the fragment
            // is still attached.
            builder.setPositiveButton("Да") { _, _ ->
                OrderController()
                    .registerListener(object : DataLoadListener {
                        override fun onStarted(controller: BaseController<*, *>) {}

                        override fun onSucceeded(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            if (isAdded)
                                startActivity(Intent(context, CartActivity::class.java))
                        }

                        override fun onFailed(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            if (isAdded)
                                showAlert(
                                    controller.errorMessage,
                                    "Ошибка",
                                    context
                                )
                        }
                    })
                    .repeatOrder(orderId)
            }
            builder.setNegativeButton("Нет", null)
            builder.create().show()
        }
        orderPay = view.findViewById(R.id.order_pay)
        orderPay.setOnClickListener {
            // If paymentInfo or its paymentLink is null, no payment screen opens and a toast is
            // shown instead.
            orderDetails.paymentInfo?.paymentLink?.let { paymentLink ->
                startActivity(
                    Intent(
                        requireContext(),
                        PaymentActivity::class.java
                    ).putExtra("payment_url", paymentLink)
                )
            } ?: run {
                Toast.makeText(context, "При попытке оплаты произошла ошибка.", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        retryButton.setOnClickListener {
            // Retries the same load; onStarted leaves the error page as it is, since the content
            // page is not showing yet.
            orderController.getOrder(orderId)
        }
        return view
    }

    override fun onCancelOrder(order: Order) {
        // The dialog callback may come after the fragment is detached, so it re-fetches only while
        // the fragment is added.
        if (isAdded)
            orderController.getOrder(orderId)
    }

    override fun onDoneOrder(order: Order) {
        if (isAdded) {
            Toast.makeText(context, "Ваш заказ завершён.", Toast.LENGTH_SHORT).show()
            orderController.getOrder(orderId)
        }
    }

    /**
     * Binds every section from the given details. Each optional row is hidden when its value is
     * null, empty or not positive, and shown again otherwise, so a refresh never leaves stale rows
     * visible. The method finally decides on the payment countdown and the payment-wait dialog.
     */
    private fun fillDetails(orderDetails: OrderDetails) {

        // Kept for the click handlers, which read the latest details instead of capturing a copy.
        this.orderDetails = orderDetails
        // Заведение
        placeName.text = orderDetails.place.name
        if (orderDetails.place.type.isNullOrEmpty()) {
            placeType.visibility = View.GONE
        }
        else {
            placeType.visibility = View.VISIBLE
            placeType.text = orderDetails.place.type
        }
        placeCity.text = orderDetails.place.city
        GlideApp.with(requireContext())
            .load(orderDetails.place.imageUrl)
            .placeholder(R.drawable.image_loader_placeholder)
            .into(placeLogo)

        // Статус
        orderStatus.text = orderDetails.status.toTitle()

        // Телефон
        orderUserPhone.text = orderDetails.details.phone
        // Имя
        orderUserName.text = orderDetails.details.name
        // Адрес
        orderAddress.text = orderDetails.details.address
        // Время доставки
        if (orderDetails.deliveryTime.isNullOrEmpty()) {
            orderDeliveryTimeLayout.visibility = View.GONE
        }
        else {
            orderDeliveryTimeLayout.visibility = View.VISIBLE
            orderDeliveryTime.text = orderDetails.deliveryTime
            // Self-pickup orders label the time as cooking time; all others label it as delivery
            // time.
            deliveryTimeLabel.text =
                if (orderDetails.isSelfExport) "Когда приготовить:"
                else "Время доставки:"
        }

        // Количество персон
        if (orderDetails.details.personCount <= 1)
            // One person or fewer hides the row; a count of 2 shows the row with the text "2".
            orderPersonCountLayout.visibility = View.GONE
        else {
            orderPersonCount.text = orderDetails.details.personCount.toString()
            orderPersonCountLayout.visibility = View.VISIBLE
        }

        // Комментарий пользователя
        if (orderDetails.details.comment.isNullOrEmpty())
            orderUserCommentLayout.visibility = View.GONE
        else {
            orderUserComment.text = orderDetails.details.comment
            orderUserCommentLayout.visibility = View.VISIBLE
        }

        // Дисконтная карта
        if (orderDetails.details.discountCard.isNullOrEmpty())
            orderDiscountCardLayout.visibility = View.GONE
        else {
            orderDiscountCardLayout.visibility = View.VISIBLE
            orderDiscountCardNumber.text = orderDetails.details.discountCard
        }

        // Причина отказа
        if (orderDetails.details.cancellationReason.isNullOrEmpty())
            orderRefuseCommentLayout.visibility = View.GONE
        else {
            orderRefuseComment.text = orderDetails.details.cancellationReason
            orderRefuseCommentLayout.visibility = View.VISIBLE
        }

        // Дата создания заказа
        orderDate.text = orderDetails.createDate
        // Дата изменения заказа
        if (orderDetails.createDate == orderDetails.updateDate)
            // The dates are compared as strings, so the update row appears only when the server's
            // text differs from the creation text.
            orderUpdateLayout.visibility = View.GONE
        else {
            orderUpdateLayout.visibility = View.VISIBLE
            orderUpdate.text = orderDetails.updateDate
        }
        // Тихое подтверждение
        if (orderDetails.details.silentConfirmation)
            doNotCall.visibility = View.VISIBLE
        else
            doNotCall.visibility = View.GONE

        // Метод оплаты
        paymentMode.text =
            when (orderDetails.payMethod) {
                "online" -> "Онлайн оплата"
                "card" -> "Оплата картой"
                "qr" -> "Оплата QR-кодом"
                else -> "Оплата наличными"
            }

        // Список блюд
        orderDishList.adapter = OrderDishesAdapter(
            context,
            orderDetails.dishItems,
            this
        )

        // Размер скидки
        if (orderDetails.orderDiscountSum > 0) {
            // Shown only for a positive discount; a discount of 0 hides the line.
            orderDiscountSum.visibility = View.VISIBLE
            orderDiscountSum.text = "Скидка к заказу ${orderDetails.orderDiscountSum} ₽"
        }
        else orderDiscountSum.visibility = View.GONE
        // Сумма заказа
        orderTotalSum.text = "Сумма заказа ${orderDetails.totalSum} ₽"
        // Цена доставки
        if (orderDetails.deliveryPrice > 0) {
            orderDeliveryPrice.visibility = View.VISIBLE
            orderDeliveryPrice.text = "Доставка: ${orderDetails.deliveryPrice} ₽"
        }
        else orderDeliveryPrice.visibility = View.GONE

        // Отображение фона для лейбла со строкой статуса заказа
        when (orderDetails.status) {
            OrderStatus.ProposedCancel -> orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_canceled)
            OrderStatus.New -> orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_new)
            OrderStatus.Accepted ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_accepted)
            OrderStatus.Cooking ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_accepted)
            OrderStatus.Delivered ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_accepted)
            OrderStatus.Canceled ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_canceled)
            OrderStatus.CanceledByUser ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_canceled)
            OrderStatus.Done ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_done)
            OrderStatus.AwaitingPayment ->
                orderStatus.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.order_awaiting_payment)
            else -> {}
        }

        // Отображение кнопок, в зависимости от статуса заказа
        when (orderDetails.status) {
            OrderStatus.New -> {
                orderCancel.visibility = View.VISIBLE
                orderDone.visibility = View.GONE
                orderReview.visibility = View.GONE
                orderCall.visibility = View.VISIBLE
                orderRepeat.visibility = View.GONE
                orderPay.visibility = View.GONE
            }
            OrderStatus.Accepted, OrderStatus.Cooking, OrderStatus.Delivered -> {
                orderCancel.visibility = View.VISIBLE
                orderDone.visibility = View.VISIBLE
                orderReview.visibility = View.GONE
                orderCall.visibility = View.VISIBLE
                orderRepeat.visibility = View.GONE
                orderPay.visibility = View.GONE
            }
            OrderStatus.Done, OrderStatus.Canceled, OrderStatus.CanceledByUser,
            OrderStatus.ProposedCancel -> {
                orderCancel.visibility = View.GONE
                orderDone.visibility = View.GONE
                orderReview.visibility = View.VISIBLE
                orderRepeat.visibility = View.VISIBLE
                orderCall.visibility = View.VISIBLE
                orderPay.visibility = View.GONE
            }
            OrderStatus.AwaitingPayment -> {
                orderCancel.visibility = View.VISIBLE
                orderDone.visibility = View.GONE
                orderReview.visibility = View.GONE
                orderRepeat.visibility = View.GONE
                orderCall.visibility = View.GONE
                orderPay.visibility = View.VISIBLE
            }
            else -> {
            }
        }

        // Отображение кнопки "Завершить"
        orderDone.visibility = if (orderDetails.isCanBeDone) View.VISIBLE
        else View.GONE

        orderDetails.paymentInfo?.let { paymentInfo ->
            toolbar?.menu?.findItem(R.id.claim)?.isVisible = true
            if ( paymentInfo.paymentStatus == OrderPaymentStatus.PAID) {
                orderPaymentStatus.visibility = View.VISIBLE
            }
            else {
                orderPaymentStatus.visibility = View.GONE
            }
            if (orderDetails.status == OrderStatus.AwaitingPayment) {
                // The countdown runs only for AwaitingPayment orders that have a deadline; without
                // one the pay button keeps its current text.
                paymentInfo.validUntilTime?.let {
                    startCountdown(it)
                }
            }
        }

        // Отображение кнопки "Отзыв"
        orderReview.visibility =
            if (orderDetails.isCanBeReviewed || orderDetails.isRated) View.VISIBLE
            else View.GONE

        flipper.displayedChild = 1
        // AwaitingPayment may open the wait dialog and schedule a re-fetch. Any other status
        // closes the dialog, which ends the wait loop once the payment is recorded.
        if (orderDetails.status == OrderStatus.AwaitingPayment)
            checkOnlinePayment()
        else hidePaymentProgressDialog()
    }

    /**
     * Shows the loading page only before the first content appears. Later refreshes keep the
     * current details on screen.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            if (flipper.displayedChild != 1)
                flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // OrderDetails results are rendered. A true Boolean result triggers a re-fetch. Any
            // other result is ignored.
            when (val result = controller.result) {
                is OrderDetails -> {
                    fillDetails(result)
                }
                is Boolean -> {
                    if (result)
                        orderController.getOrder(orderId)
                }
                else -> return
            }
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            // Before any content has loaded, a failure shows the error page with the message and
            // the retry button. After that, it only shows a toast over the existing details.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            }
            else Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startCountdown(targetTimeString: String) {
        // Останавливаем предыдущий таймер, чтобы не запускать несколько одновременно
        countDownTimer?.cancel()
        try {
            // Any parse failure jumps to the catch block, which disables the pay button.
            val dateTime = parseRFC3339WithJavaTime(targetTimeString)

            // Получаем текущее время
            val currentTime = OffsetDateTime.now()

            // Вычисляем разницу во времени (возвращает Duration)
            val duration = Duration.between(currentTime, dateTime)

            // Преобразуем в миллисекунды
            val millisDiff = duration.toMillis()

            // Если время уже прошло
            if (millisDiff <= 0) {
                // The deadline has already passed, so the button is disabled with no timer. No
                // re-fetch is made here.
                orderPay.text = "Оплатить"
                orderPay.isEnabled = false
                return
            }

            // Создаем таймер обратного отсчета
            countDownTimer = object : CountDownTimer(millisDiff, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    updateButtonText(millisUntilFinished)
                }

                override fun onFinish() {
                    orderPay.text = "Оплатить"
                    orderPay.isEnabled = false
                    // Re-fetches the order so that its new status replaces the expired countdown.
                    orderController.getOrder(orderId)
                }
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
            orderPay.isEnabled = false
        }
    }

    private fun parseRFC3339WithJavaTime(timeString: String): OffsetDateTime {
        // OffsetDateTime needs an offset or a Z in the text; a timestamp with no zone at all
        // throws.
        return OffsetDateTime.parse(timeString, DateTimeFormatter.ISO_DATE_TIME)
    }

    /**
     * Whole minutes and seconds are taken by integer division. For example, 125400 ms gives 125 s,
     * which is 2 min 5 s, shown as "02:05". 999 ms shows "00:00", and minutes are not capped, so
     * 3600000 ms shows "60:00".
     */
    internal fun updateButtonText(millisUntilFinished: Long) {
        val seconds = millisUntilFinished / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60

        val timeFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, remainingSeconds)
        orderPay.text = "Оплатить (${timeFormatted})"
    }

    private fun showPaymentProgressDialog() {
        if (checkOrderProgressDialog != null) return

        // An indeterminate spinner, because the wait for payment confirmation has no known length.
        val progressBar = ProgressBar(requireContext())
        progressBar.isIndeterminate = true

        checkOrderProgressDialog = AlertDialog.Builder(requireContext())
            .setTitle("Оплата заказа")
            .setMessage("Ожидаем информацию об оплате...")
            .setView(progressBar)
            .setCancelable(false)
            .create()

        checkOrderProgressDialog?.show()
    }

    private fun hidePaymentProgressDialog() {
        // Does nothing when no dialog is open. Clearing the field lets the next show create a
        // fresh dialog.
        checkOrderProgressDialog?.dismiss()
        checkOrderProgressDialog = null
    }

    private fun checkOnlinePayment() {
        // Reacts to the hosting activity's intent action. On success it shows the wait dialog and
        // re-fetches after 5000 ms. If the order is still AwaitingPayment, fillDetails calls this
        // again, so the check repeats every 5 s until the status changes.
        activity?.let { activity ->
            when (activity.intent.action) {
                "order_online_payment_success" -> {
                    showPaymentProgressDialog()
                    checkOrderTimerHandler.postDelayed({
                        orderController.getOrder(orderId)
                    }, 5000)
                }
                "order_online_payment_fail" -> {
                    // A failed payment only shows an error alert; no re-fetch is scheduled.
                    AlertDialog.Builder(activity)
                        .setTitle("Ошибка")
                        .setMessage("Во время оплаты произошла ошибка.")
                        .show()
                }
            }
        }
    }

    companion object {
        /**
         * One key shared by the fragment arguments, the status broadcast extra and the extras
         * passed to the claim and review screens.
         */
        private const val ORDER_ID = "order_id"
        @JvmStatic
        fun newInstance(orderId: String?) = OrderDetailsFragment().apply {
            arguments = Bundle().apply { putString(ORDER_ID, orderId) }
        }
    }
}
