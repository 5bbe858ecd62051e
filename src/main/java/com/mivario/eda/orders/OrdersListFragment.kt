/*
 * Shows the orders of one status as a paged list, with place and date spinners that narrow it and
 * per-order actions for finishing, cancelling, paying and reviewing. OrdersListController loads
 * pages by offset and reports back through the DataLoadListener callbacks. Those callbacks switch
 * the ViewFlipper between loading, list, error, login and empty children and append rows to
 * OrdersAdapter. The shared isNeedRefresh flag gates onRefresh: pull-to-refresh, filter changes,
 * onPause and onActivityCreated set it, and onRefresh clears it, empties the adapter and reloads
 * from offset zero. Place filters load alongside the first page, and each place selection then
 * requests the date filters for that place.
 */
package com.mivario.eda.orders

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.listeners.OnOrderItemActionClickListener
import com.mivario.eda.base.listeners.OnOrderItemClickListener
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.orders.adapters.OrdersAdapter
import com.mivario.eda.orders.controllers.OrderFiltersByDateController
import com.mivario.eda.orders.controllers.OrderFiltersByPlaceController
import com.mivario.eda.orders.controllers.OrdersEditController
import com.mivario.eda.orders.controllers.OrdersListController
import com.mivario.eda.orders.models.Order
import com.mivario.eda.orders.models.OrderPaymentStatus
import com.mivario.eda.orders.models.OrderStatus
import com.mivario.eda.orders.models.OrdersFilter
import com.mivario.eda.payment.PaymentActivity
import com.mivario.eda.reviews.orders.OrderReviewActivity

/**
 * Implements the listener interfaces of OrderDoneDialog and OrderCancelDialog, whose callbacks
 * hand the updated order to the adapter's setOrder and show a toast.
 */
class OrdersListFragment : BaseFragment(), DataLoadListener, OrderCancelDialog.OnCancelOrderListener, OrderDoneDialog.OnDoneOrderListener {
    
    private lateinit var flipper: ViewFlipper
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var retryButton: TextView
    private lateinit var errorMessage: TextView
    private lateinit var ordersList: RecyclerView
    private lateinit var loginText: LinearLayout
    private lateinit var placeFilter: Spinner
    private lateinit var dateFilter: Spinner
    private lateinit var ordersAdapter: OrdersAdapter

    /**
     * Passed with every list request; onCreate reads it from the arguments, so it is null when the
     * fragment is built without newInstance.
     */
    private var ordersStatus: String? = ""

    /**
     * Their ids go into list requests. Null means no selection has been stored yet, which also
     * makes the next spinner selection store the filter without reloading.
     */
    private var orderPlaceFilter: OrdersFilter ?= null
    private var orderDateFilter: OrdersFilter ?= null

    /**
     * Both filter controllers register this fragment while the fields initialise, so their results
     * arrive through onSucceeded from the start. The list controller registers later, in
     * onActivityCreated.
     */
    private val ordersFiltersByPlaceController = OrderFiltersByPlaceController().apply { registerListener(this@OrdersListFragment) }
    private val ordersFiltersByDatesController = OrderFiltersByDateController().apply { registerListener(this@OrdersListFragment) }

    private var ordersListController = OrdersListController()
    /**
     * Offset for the next page and the server-reported total; scroll paging stops once the loaded
     * count reaches the total. Example: with total 45 and 40 loaded, one more request runs at
     * offset 40.
     */
    private var ordersLoadedCount: Int = 0
    private var ordersTotalCount: Int = 0

    companion object {
        /**
         * Flipper child indexes; going by the callbacks below, child 0 is shown while loading, 1
         * holds the list and 2 the error text.
         */
        private const val LOGIN_LAYOUT = 3
        private const val EMPTY_ORDERS_LAYOUT = 4
        private const val ORDERS_STATUS = "orders_status"
        /**
         * Lives in the companion object, so every instance of this fragment reads and clears the
         * same flag.
         */
        var isNeedRefresh = false
        fun newInstance(orderStatus: String): OrdersListFragment = OrdersListFragment().apply {
            arguments = Bundle().also { argument ->
                argument.putString(ORDERS_STATUS, orderStatus)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Список заказов", mapOf("Просмотр" to ""))
        ordersStatus = arguments?.getString(ORDERS_STATUS)
    }

    override fun onDestroy() {
        super.onDestroy()
        // All three controllers drop this listener here, including the filter controllers
        // registered when the fields were initialised.
        ordersListController.unregisteredListener(this)
        ordersFiltersByPlaceController.unregisteredListener(this)
        ordersFiltersByDatesController.unregisteredListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_orders_list, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.setTitle(R.string.my_orders)
        toolbar?.inflateMenu(R.menu.main_menu)
        toolbar?.menu?.findItem(R.id.hide_all)?.isVisible = true
        // Returns true for every item, marking each click as handled, though only hide_all does
        // any work.
        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.hide_all) {
                Analytics.trackEvent("Список заказов", mapOf("Нажатие кнопки" to item.title.toString()))
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                alertDialog.setTitle("Внимание")
                alertDialog.setMessage("Вы действительно хотите очистить список заказов?")
                alertDialog.setPositiveButton("Да") { _, _ ->
                    val ordersEditController = OrdersEditController()
                    ordersEditController.registerListener(object : DataLoadListener {
                        override fun onStarted(controller: BaseController<*, *>) {}
                        override fun onSucceeded(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            // The response can arrive after the fragment is detached; isAdded
                            // guards the use of context and views.
                            if (!isAdded) {
                                return
                            }
                            // The result is cast to Boolean, and only true sets the flag and
                            // reloads the list.
                            if (controller.result as Boolean) {
                                isNeedRefresh = true
                                onRefresh()
                            }
                        }
                        override fun onFailed(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            if (!isAdded) {
                                return
                            }
                            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    })
                    ordersEditController.clear()
                }
                        .setNegativeButton("Нет", null)
                alertDialog.show()
            }
            true
        }
        // Tapping the toolbar scrolls the list back to the first row.
        toolbar?.setOnClickListener { ordersList.smoothScrollToPosition(0) }

        flipper = view.findViewById(R.id.flipper)

        swipeToRefresh = view.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // The flag must be set first because onRefresh does nothing while it is false.
        swipeToRefresh.setOnRefreshListener {
            isNeedRefresh = true
            onRefresh()
        }

        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        // Retries the first page, offset 0, with the current filter ids.
        retryButton.setOnClickListener { ordersListController.getOrdersList(ordersStatus, orderPlaceFilter?.id, orderDateFilter?.id, 0) }

        ordersList = view.findViewById(R.id.orders_list)
        ordersList.layoutManager = LinearLayoutManager(context)
        ordersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val llm = recyclerView.layoutManager as LinearLayoutManager?
                val totalItemCount = llm?.itemCount
                val lastVisibleItem = llm?.findLastVisibleItemPosition()
                // Asks for the next page only when the last row is visible, no request is running,
                // no footer error is shown and fewer orders are loaded than the total. The
                // footer-error check stops repeated requests after a failed page until the user
                // taps try again.
                if (!ordersListController.isWorking && lastVisibleItem == totalItemCount?.minus(1) && !ordersAdapter.hasFooterError() && ordersLoadedCount < ordersTotalCount) {
                    // The loading footer is removed in onSucceeded once a non-empty page arrives.
                    ordersAdapter.addFooterLoad()
                    ordersListController.getOrdersList(ordersStatus, orderPlaceFilter?.id, orderDateFilter?.id, ordersLoadedCount)
                }
            }
        })
        ordersAdapter = OrdersAdapter(requireContext())
        ordersAdapter.setOnOrderItemClickListener(object : OnOrderItemClickListener {
            override fun onClick(order: Order) {
                Analytics.trackEvent("Список заказов", mapOf("Переход к заказу" to ""))
                startActivity(Intent(context, OrderActivity::class.java)
                    .putExtra("order_id", order.id))
            }
        })
        ordersAdapter.setOnOrderItemActionListener(object : OnOrderItemActionClickListener {
            override fun onClick(order: Order, action: OnOrderItemActionClickListener.Action) {
                when (action) {
                    OnOrderItemActionClickListener.Action.DONE -> {
                        OrderDoneDialog.newInstance(order.id).show(childFragmentManager, "done_order_dialog")
                    }
                    OnOrderItemActionClickListener.Action.CANCEL -> {
                        var message: CharSequence? = null

                        // Only paid orders get an extra warning text, chosen by status New or
                        // Accepted. Every other case passes a null message to the dialog.
                        if (order.paymentInfo?.paymentStatus == OrderPaymentStatus.PAID) {
                            if (order.status == OrderStatus.New)
                                message = getText(R.string.cancel_order_paid_and_new_text)
                            else if (order.status == OrderStatus.Accepted)
                                message = getText(R.string.cancel_order_paid_and_accepted_text)
                        }

                        OrderCancelDialog.newInstance(order.id, message).show(childFragmentManager, "cancel_order_dialog")
                    }
                    OnOrderItemActionClickListener.Action.PAY -> {
                        // let returns true only when a payment link exists. A null link leaves
                        // isLinkDefined null, and the error toast is shown instead.
                        val isLinkDefined = order.paymentInfo?.paymentLink?.let {
                            startActivity(Intent(requireContext(), PaymentActivity::class.java)
                                .putExtra("payment_url", it))
                            return@let true
                        }

                        if (isLinkDefined == null)
                            Toast.makeText(context, "При попытке оплаты произошла ошибка.", Toast.LENGTH_SHORT).show()
                    }
                    OnOrderItemActionClickListener.Action.REVIEW -> {
                        startActivity(Intent(context, OrderReviewActivity::class.java)
                            .putExtra("order_id", order.id))
                    }
                    else -> {
                    }
                }
            }
        })
        ordersAdapter.setOnTryAgainListener(object : BaseAdapter.OnTryAgainButtonListener {
            override fun onTryAgain() {
                // Repeats the failed page at the current offset, with the current filter ids.
                ordersListController.getOrdersList(ordersStatus, orderPlaceFilter?.id, orderDateFilter?.id, ordersLoadedCount)
            }
        })
        ordersList.adapter = ordersAdapter

        loginText = view.findViewById(R.id.login_text)
        loginText.setOnClickListener {
            Analytics.trackEvent("Список заказов", mapOf("Нажатие кнопки" to "Авторизация"))
            addNewAccount(EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS)
        }

        isUpButtonVisible = false

        placeFilter = view.findViewById(R.id.sort_type_place)
        dateFilter = view.findViewById(R.id.sort_type_date)

        return view
    }

    /**
     * Does nothing unless isNeedRefresh is set. It clears the flag so that repeated triggers from
     * resume, broadcasts or hidden changes load once, then resets the offset and rows and loads
     * from zero.
     */
    internal fun onRefresh() {
        if (isNeedRefresh) {
            isNeedRefresh = false
            ordersLoadedCount = 0
            ordersAdapter.items.clear()
            ordersAdapter.notifyDataSetChanged()
            ordersListController.getOrdersList(ordersStatus, orderPlaceFilter?.id, orderDateFilter?.id, ordersLoadedCount)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered here, once the views from onCreateView exist, since the callbacks touch the
        // flipper and adapter.
        ordersListController.registerListener(this)

        // Setting the flag makes the onRefresh in onResume clear and reload the list. Place
        // filters are requested only here and after sign-in, together with the first page.
        isNeedRefresh = true
        if (EdaApp.isAccountExists())
            if (ordersAdapter.items.isEmpty()) {
                ordersListController.getOrdersList(ordersStatus, orderPlaceFilter?.id, orderDateFilter?.id, 0)
                ordersFiltersByPlaceController.getSortFilters()
            } else
                flipper.displayedChild = 1
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ORDERS_STATUS, ordersStatus)
    }

    /**
     * Reloads only through the flag set by onPause or onActivityCreated; without an account the
     * login child is shown. The receiver is registered here and removed in onPause, so
     * change_status broadcasts reach the fragment only while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).bottomNavigationView.visibility = View.VISIBLE
        if (EdaApp.isAccountExists())
            onRefresh()
        else
            flipper.displayedChild = LOGIN_LAYOUT

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, IntentFilter("change_status"))
    }

    override fun onPause() {
        // Marks the list stale, so the next onResume or broadcast-triggered onRefresh reloads it.
        isNeedRefresh = true
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
        super.onPause()
    }

    /**
     * Any non-null change_status intent calls onRefresh; the intent's contents are not read.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                onRefresh()
            }
        }
    }

    /**
     * Acts only when the fragment becomes visible while resumed. A show that comes before resume
     * leaves the reload to onResume.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden && isResumed) {
            if (EdaApp.isAccountExists())
                onRefresh()
            else
                flipper.displayedChild = LOGIN_LAYOUT
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDoneOrder(order: Order) {
        ordersAdapter.setOrder(order)
        Toast.makeText(activity, "Ваш заказ успешно завершен.", Toast.LENGTH_SHORT).show()
    }

    override fun onCancelOrder(order: Order) {
        ordersAdapter.setOrder(order)
        Toast.makeText(context, "Ваш заказ успешно отменен.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts the platform add-account flow. Passing the activity lets AccountManager launch the
     * authenticator's screen itself, and the callback runs on a Handler for the calling thread.
     */
    private fun addNewAccount(accountType: String, authTokenType: String) {
        val amf = AccountManager.get(context)
        amf.addAccount(
                accountType,
                authTokenType,
                null,
                null,
                activity,
                AccountManagerCallback { future ->
                    try {
                        // future.result throws if the flow is cancelled or fails; the catch only
                        // prints the stack trace, so nothing loads.
                        val bnd = future.result
                        // After sign-in the first page loads with no filter ids, place filters are
                        // fetched, the main page is flagged to refresh and the options menu is
                        // rebuilt.
                        ordersListController.getOrdersList(ordersStatus, null, null, 0)
                        ordersFiltersByPlaceController.getSortFilters()
                        MainPageFragment.isNeedRefresh = true
                        activity?.invalidateOptionsMenu()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                Handler())
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (!isAdded)
            return
        // Keeps the list on screen during paging and pull-to-refresh; the loading child appears
        // only from other states.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded)
            return

        if (controller is OrdersListController) {
            // Reads the list controller's own result rather than the callback argument; the total
            // comes from the same response.
            val ordersList = ordersListController.result.orders

            // A null or empty page shows the empty-orders child and leaves both counts unchanged.
            if (!ordersList.isNullOrEmpty()) {
                ordersTotalCount = ordersListController.result.total
                // The offset grows by the page size, e.g. 20 loaded plus a page of 20 gives offset
                // 40 for the next scroll request.
                ordersLoadedCount += ordersList.size
                ordersAdapter.removeFooterLoad()
                ordersAdapter.items.addAll(ordersList)
                // The start position is computed after addAll, so with itemCount 40 and a page of
                // 20 the inserted range starts at 20.
                ordersAdapter.notifyItemRangeInserted(ordersAdapter.itemCount - ordersList.size, ordersList.size)
                flipper.displayedChild = 1

            } else
                flipper.displayedChild = EMPTY_ORDERS_LAYOUT

            // Stops the pull-to-refresh spinner once any list response arrives; filter changes
            // also start that spinner.
            swipeToRefresh.isRefreshing = false
        } else if (controller is OrderFiltersByPlaceController) {
            setPlacesFilters(ordersFiltersByPlaceController.result)
        } else if (controller is OrderFiltersByDateController) {
            setDatesFilters(ordersFiltersByDatesController.result)
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded)
            return
        swipeToRefresh.isRefreshing = false
        // While the list is hidden, a failure shows the error child with the controller's message.
        // With the list shown and rows present, only a footer error is added and the loaded rows
        // stay visible.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2
            errorMessage.text = controller.errorMessage
        } else {
            if (ordersAdapter.items.size != 0)
                ordersAdapter.addFooterError()
            else {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            }
        }
    }

    /**
     * Rebuilds the date spinner each time a date filter result arrives. Choosing a different id
     * than the stored one sets the flag, shows the refresh spinner and reloads from offset zero.
     */
    private fun setDatesFilters(filters: List<OrdersFilter>) {
        with(dateFilter) {
            adapter = OrdersFiltersAdapter(
                    requireContext(),
                    R.layout.item_cuisine_spinner_dropdown,
                    ArrayList(filters))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The first selection only stores the filter without reloading
                    if (orderDateFilter == null) {
                        orderDateFilter = filters[position]
                    } else if (orderDateFilter?.id != filters[position].id) {
                        isNeedRefresh = true
                        swipeToRefresh.isRefreshing = true
                        orderDateFilter = filters[position]
                        onRefresh()
                    }
                }
            }
        }
    }

    /**
     * Works like the date spinner, but a place change also resets orderDateFilter to null, so the
     * next date spinner selection is stored without a second reload. Every selection, including
     * the first, requests the date filters for the current place, and their result rebuilds the
     * date spinner through onSucceeded.
     */
    private fun setPlacesFilters(filters: List<OrdersFilter>) {
        with(placeFilter) {
            adapter = OrdersFiltersAdapter(
                    requireContext(),
                    R.layout.item_cuisine_spinner_dropdown,
                    ArrayList(filters))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (orderPlaceFilter == null) {
                        orderPlaceFilter = filters[position]
                    } else if (orderPlaceFilter?.id != filters[position].id) {
                        isNeedRefresh = true
                        swipeToRefresh.isRefreshing = true
                        orderPlaceFilter = filters[position]
                        orderDateFilter = null
                        onRefresh()
                    }
                    orderPlaceFilter?.let {
                        ordersFiltersByDatesController.getSortFilters(it.id)
                    }
                }
            }
        }
    }

    /**
     * A plain ArrayAdapter, so each row shows the OrdersFilter's toString text.
     */
    inner class OrdersFiltersAdapter(context: Context, resource: Int, objects: ArrayList<OrdersFilter>) : ArrayAdapter<OrdersFilter>(context, resource, objects)
}
