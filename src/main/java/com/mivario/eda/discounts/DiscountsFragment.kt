/*
 * Shows discounts in a list filled from a DiscountController, which this fragment listens to
 * through DataLoadListener. A ViewFlipper switches between child 0 on start, child 1 with the list
 * and child 2 for the error text. The refresh swipe, the retry button and the adapter's try-again
 * footer each call getDiscounts. The listener callbacks then update the flipper and adapter. The
 * listener is registered in onActivityCreated and removed in onDestroy, and every callback checks
 * isAdded before touching views.
 */
package com.mivario.eda.discounts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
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
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.discounts.adapters.DiscountsAdapter
import com.mivario.eda.discounts.controllers.DiscountController
import com.mivario.eda.discounts.controllers.response.DiscountResponse

class DiscountsFragment: BaseFragment(), DataLoadListener {

    /**
     * Used both as the toolbar title and as the analytics event name.
     */
    val title: String = "Скидки и акции"

    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var discountsList: RecyclerView
    private lateinit var discountsAdapter: DiscountsAdapter

    private lateinit var flipper: ViewFlipper
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    /**
     * Created with the fragment, so a loaded result lives as long as this instance and is reused
     * when the view is rebuilt.
     */
    var discountController: DiscountController = DiscountController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent(title, mapOf("Просмотр" to ""))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_discounts_list, container, false)
        initToolBar(rootView)
        initSwipeToRefresh(rootView)
        flipper = rootView.findViewById(R.id.flipper)
        errorMessage = rootView.findViewById(R.id.error_text)
        retryButton = rootView.findViewById(R.id.retry_button)
        retryButton.setOnClickListener {
            discountController.getDiscounts()
        }
        initDiscountsList(rootView)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        discountController.registerListener(this)
        // If the controller already holds a result, for example after the view is recreated, the
        // stored response is replayed through onSucceeded or onFailed without a new request. A
        // resultResponse of any other type leaves the screen as inflated.
        if (discountController.result == null) {
            discountController.getDiscounts()
        } else {
            when (discountController.resultResponse) {
                is DiscountResponse -> onSucceeded(discountController)
                is ErrorResponse -> onFailed(discountController)
            }
        }
    }

    private fun initToolBar(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar)
        toolbar?.title = title
        toolbar?.inflateMenu(R.menu.main_menu)
        // Tapping the toolbar scrolls the list back to the first item.
        toolbar?.setOnClickListener {
            discountsList.smoothScrollToPosition(0)
        }
    }

    private fun initSwipeToRefresh(rootView: View) {
        swipeToRefresh = rootView.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        swipeToRefresh.setOnRefreshListener {
            discountController.getDiscounts()
        }
    }

    private fun initDiscountsList(rootView: View) {
        discountsList = rootView.findViewById(R.id.discounts_list)
        discountsList.layoutManager = LinearLayoutManager(context)
        discountsAdapter = DiscountsAdapter(requireContext())
        discountsList.adapter = discountsAdapter
        discountsAdapter.setOnTryAgainListener(object : BaseAdapter.OnTryAgainButtonListener {
            override fun onTryAgain() {
                discountController.getDiscounts()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener stays registered from onActivityCreated until here, across any view
        // teardown and recreation in between.
        discountController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // Once the list is showing, a reload keeps it visible rather than switching back to
            // child 0.
            if (flipper.displayedChild != 1)
                flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // Replaces the rows and any footer with the new result.
            val data = discountController.result
            discountsAdapter.items.clear()
            discountsAdapter.items.addAll(data)
            discountsAdapter.notifyDataSetChanged()
            swipeToRefresh.isRefreshing = false
            // Child 1 is shown even when the result is empty, so an empty result shows an empty
            // list rather than the error screen.
            flipper.displayedChild = 1
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            // A failure after the list is visible leaves the list unchanged, without the error
            // screen or footer.
            swipeToRefresh.isRefreshing = false
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                // The error text comes from the controller passed in, while onSucceeded reads its
                // data from discountController.
                errorMessage.text = controller.errorMessage
                discountsAdapter.addFooterError()
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): DiscountsFragment = DiscountsFragment()
    }
}
