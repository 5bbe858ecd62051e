/*
 * Shows a paged list of order reviews loaded through MyOrderReviewListController, and switches a
 * ViewFlipper between child 0, the list (child 1), an error (child 2) and an empty layout as the
 * controller reports through the DataLoadListener callbacks. Paging runs on reviewsLoadedCount,
 * which is passed as the offset to getMyReviews. Scrolling to the end, both retry buttons and
 * swipe-to-refresh request from it, and onSucceeded advances it by each page's size. The listener
 * is registered before the first request and removed in onDestroy. Tapping a review opens
 * OrderReviewActivity with that order's id.
 */
package com.mivario.eda.reviews.orders

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.listeners.OnMyReviewItemClickListener
import com.mivario.eda.reviews.orders.adapters.MyReviewFormsAdapter
import com.mivario.eda.reviews.orders.controllers.MyOrderReviewListController
import com.mivario.eda.reviews.orders.models.MyOrderReview
import com.mivario.eda.reviews.orders.models.MyOrderReviewListItems

class MyOrderReviewsFragment : BaseFragment(), DataLoadListener {

    private val myOrderReviewController: MyOrderReviewListController = MyOrderReviewListController()
    private lateinit var reviewFormsList: RecyclerView
    private lateinit var flipper: ViewFlipper
    private lateinit var retryButton: Button
    private lateinit var myReviewFormsAdapter: MyReviewFormsAdapter
    private lateinit var errorMessage: TextView
    private lateinit var swipeToRefresh: SwipeRefreshLayout

    /**
     * Count of reviews appended to the adapter so far. It is the offset for the next page request
     * and is compared with the controller's result total to decide whether more pages exist. Only
     * swipe-to-refresh resets it to 0.
     */
    private var reviewsLoadedCount: Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering before the first getMyReviews call makes sure that request's onStarted,
        // onSucceeded or onFailed reaches this fragment. Those callbacks use views that
        // onCreateView has already set up by this point.
        myOrderReviewController.registerListener(this)
        myOrderReviewController.getMyReviews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent(
                "Мои отзывы",
                mapOf(
                        "Просмотр" to ""
                )
        )
    }


    override fun onDestroy() {
        super.onDestroy()
        myOrderReviewController.unregisteredListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_order_reviews, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        if (toolbar != null) {
            toolbar!!.title = "Мои отзывы"
        }

        if (toolbar != null) {
            // Tapping the toolbar scrolls the list back to its top.
            toolbar!!.setOnClickListener { reviewFormsList.smoothScrollToPosition(0) }
        }

        flipper = view.findViewById(R.id.flipper)
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        // Retries from the current offset, so pages already loaded are kept.
        retryButton.setOnClickListener { myOrderReviewController.getMyReviews(reviewsLoadedCount) }

        reviewFormsList = view.findViewById(R.id.reviews_list)
        reviewFormsList.layoutManager = LinearLayoutManager(context)
        reviewFormsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount: Int = recyclerView.layoutManager!!.childCount
                val totalItemCount: Int = recyclerView.layoutManager!!.itemCount
                val pastVisibleItems: Int = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // End-of-list check, for example: 5 children visible, first visible position 15
                // and 20 items in total gives 5 + 15 >= 20, so the end is reached. Nothing is
                // requested while the controller is working, while a footer error is shown (the
                // user must tap try again), or once reviewsLoadedCount reaches the total. With no
                // result yet the total counts as 0, so scrolling never requests a page.
                if (!myOrderReviewController.isWorking && visibleItemCount + pastVisibleItems >= totalItemCount) {
                    if (!myReviewFormsAdapter.hasFooterError()
                            && reviewsLoadedCount < (myOrderReviewController.result?.total ?: 0)) {
                        // Several scroll events can pass the check before the request starts, so
                        // the loading footer is added only once.
                        if (!myReviewFormsAdapter.hasFooterLoad()) {
                            myReviewFormsAdapter.addFooterLoad()
                        }
                        myOrderReviewController.getMyReviews(reviewsLoadedCount)
                    }
                }
            }
        })

        myReviewFormsAdapter = MyReviewFormsAdapter(requireContext())
        reviewFormsList.adapter = myReviewFormsAdapter
        myReviewFormsAdapter.setOnMyReviewClickListener(object : OnMyReviewItemClickListener {
            override fun onClick(orderId: String) {
                Analytics.trackEvent(
                        "Мои отзывы",
                        mapOf(
                                "Переход к отзыву" to ""
                        )
                )
                val orderReviewActivity = Intent(context, OrderReviewActivity::class.java)
                orderReviewActivity.putExtra(OrderReviewActivity.ORDER_ID, orderId)
                startActivity(orderReviewActivity)
            }
        })

        myReviewFormsAdapter.setOnTryAgainListener(object : BaseAdapter.OnTryAgainButtonListener {
            override fun onTryAgain() {
                // The footer's try-again button re-requests the page that failed, from the
                // unchanged offset.
                myOrderReviewController.getMyReviews(reviewsLoadedCount)
            }

        })

        swipeToRefresh = view.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // Refresh empties the adapter and reloads from offset 0. With no connection the spinner is
        // stopped at once and a toast is shown, and no request is made.
        swipeToRefresh.setOnRefreshListener {
            val isConnected: Boolean = isNetworkAvailable
            if (isConnected) {
                myReviewFormsAdapter.items.clear()
                myReviewFormsAdapter.notifyDataSetChanged()
                reviewsLoadedCount = 0
                myOrderReviewController.getMyReviews(reviewsLoadedCount)
            } else {
                swipeToRefresh.isRefreshing = false
                Toast.makeText(context, "Отсутствует интернет-соединение.", Toast.LENGTH_SHORT).show()
            }
        }


        return view
    }

    private val isNetworkAvailable: Boolean
        get() {
            // Returns false when there is no active network or when the active one is not
            // connected.
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

    /**
     * Runs when a request starts and clears any footer error. If the list is already showing, as
     * while paging, it stays visible. Otherwise the flipper moves to child 0.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            myReviewFormsAdapter.removeFooterError()
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 0
            }
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            val result: MyOrderReviewListItems = myOrderReviewController.getResult()
            val orders: ArrayList<MyOrderReview> = result.reviews
            if (!orders.isEmpty()) {
                reviewsLoadedCount += orders.size
                myReviewFormsAdapter.removeFooterLoad()
                myReviewFormsAdapter.items.addAll(orders)
                // The inserted range starts where the new page begins. For example, if itemCount
                // is 30 after adding a page of 10, the range is 20 to 29.
                myReviewFormsAdapter.notifyItemRangeInserted(myReviewFormsAdapter.itemCount - orders.size, orders.size)
                flipper.displayedChild = 1
            } else {
                // An empty page shows the empty layout only when no earlier page filled the list.
                myReviewFormsAdapter.removeFooterLoad()
                if (myReviewFormsAdapter.items.isEmpty()) flipper.displayedChild = EMPTY_LAYOUT
            }
            // Runs on both branches, so a refresh spinner stops whether or not the page had
            // reviews.
            swipeToRefresh.isRefreshing = false
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            swipeToRefresh.isRefreshing = false
            // A failure while the list already holds reviews becomes a footer error, so the loaded
            // reviews stay on screen. That footer also blocks scroll paging until the user
            // retries. Any other failure shows child 2 with the controller's message.
            if (flipper.displayedChild == 1) {
                if (myReviewFormsAdapter.items.size != 0) {
                    myReviewFormsAdapter.addFooterError()
                    return
                }
            }
            flipper.displayedChild = 2
            errorMessage.text = controller.errorMessage
        }
    }

    companion object {

        /**
         * Flipper child index shown when the very first page comes back empty.
         */
        private const val EMPTY_LAYOUT: Int = 3

        @JvmStatic
        fun newInstance(): MyOrderReviewsFragment {
            return MyOrderReviewsFragment()
        }
    }
}
