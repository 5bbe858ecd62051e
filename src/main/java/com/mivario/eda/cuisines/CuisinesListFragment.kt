/*
 * Drives a cuisines grid from one CuisinesListController through the DataLoadListener callbacks:
 * onStarted picks the loading page, onSucceeded builds a fresh CuisinesAdapter from getResult, and
 * onFailed stops the pull spinner. The callbacks touch the views, so onCreateView assigns them
 * first and only then does onActivityCreated register the listener and load or replay. Pull, retry
 * and the broadcast all call the same getContent, so every reload ends in those callbacks. The
 * listener and the receiver are both released in onDestroy.
 */
package com.mivario.eda.cuisines

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.base.listeners.OnCuisineItemClickListener
import com.mivario.eda.cuisines.adapters.CuisinesAdapter
import com.mivario.eda.cuisines.controllers.CuisinesListController
import com.mivario.eda.cuisines.controllers.responses.CuisinesListResponse
import com.mivario.eda.cuisines.models.Cuisine
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.place.PlacesListFragment

/**
 * The cuisines tab: all cuisines of /cuisines/list as a grid; a tap opens the places of that
 * cuisine on the tab's back stack. The flipper shows 0 loading, 1 list, 2 error. The list is
 * fetched again whenever a local "city_changed" broadcast arrives.
 */
class CuisinesListFragment : BaseFragment(), DataLoadListener {

    /**
     * Created with the fragment, so a recreated view replays its stored result instead of loading
     * again.
     */
    private val cuisinesListController = CuisinesListController()

    /**
     * Assigned in onCreateView, which runs before onActivityCreated registers this fragment with
     * the controller.
     */
    private lateinit var cuisinesList: RecyclerView
    private lateinit var flipper: ViewFlipper
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    /**
     * Only starts a reload; the new list reaches the screen through onSucceeded or onFailed like
     * any other load.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null)
                cuisinesListController.getContent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged in onCreate, once per fragment instance, so a view rebuilt when the user comes
        // back from a cuisine's places does not log again.
        Analytics.trackEvent(Analytics.EVENT_CATEGORIES_PAGE, mapOf("Просмотр" to ""))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_cuisines_list, container, false)

        toolbar = rootView.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.main_menu)
        toolbar?.title = Analytics.EVENT_CATEGORIES_PAGE
        // A tap on the toolbar scrolls the grid back to its first row.
        toolbar?.setOnClickListener {
            cuisinesList.smoothScrollToPosition(0)
        }
        // A tab root has nowhere to go up to.
        isUpButtonVisible = false

        flipper = rootView.findViewById(R.id.flipper)

        swipeToRefresh = rootView.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // The spinner this gesture starts is stopped in onSucceeded or onFailed.
        swipeToRefresh.setOnRefreshListener { cuisinesListController.getContent() }

        errorMessage = rootView.findViewById(R.id.error_text)
        retryButton = rootView.findViewById(R.id.retry_button)
        retryButton.setOnClickListener {
            cuisinesListController.getContent()
        }

        cuisinesList = rootView.findViewById(R.id.list)
        // Two cuisines per row.
        cuisinesList.layoutManager = GridLayoutManager(context, 2)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered before getContent, so the start of this very load already reaches onStarted.
        cuisinesListController.registerListener(this)

        // A null result means nothing has been loaded yet; otherwise the stored response is
        // replayed on the new view.
        if (cuisinesListController.resultResponse == null) {
            cuisinesListController.getContent()
        } else {
            // Any other response type falls through the when and leaves the flipper as it is.
            when (cuisinesListController.resultResponse) {
                is CuisinesListResponse -> onSucceeded(cuisinesListController)
                is ErrorResponse -> onFailed(cuisinesListController)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; broadcasts sent while the fragment is paused are not received
        // here.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, IntentFilter("city_changed"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered only in onDestroy, so a load finishing while the view is gone still calls
        // back, and the isAdded checks stop it there.
        cuisinesListController.unregisteredListener(this)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // A callback arriving when the fragment is not added returns before touching the views.
        if (!isAdded) return

        // A shown list stays on screen during a reload; the swipe indicator shows the progress.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) return

        // A new adapter on every success, so a reload replaces the rows instead of merging into
        // them.
        cuisinesList.adapter = CuisinesAdapter(
            cuisinesListController.getResult(),
            SectionViewType.ListGrid,
            context,
            object : OnCuisineItemClickListener {
                override fun onClick(cuisine: Cuisine) {
                    Analytics.trackEvent(
                        Analytics.EVENT_CATEGORIES_PAGE,
                        mapOf(Analytics.EVENT_PARAM_SELECT_CUISINE to cuisine.name)
                    )
                    // The places list replaces the grid in the tab's own container; back pops it,
                    // and the grid's rebuilt view replays the stored result in onActivityCreated.
                    rootFragmentManager.beginTransaction()
                        .replace(R.id.content_frame, PlacesListFragment.newInstance(
                            cuisine.id, cuisine.name, SectionViewType.ListGrid
                        ))
                        .addToBackStack(null)
                        .commit()
                }
            }
        )

        // Example: a pull while the list is shown keeps page 1 in onStarted, and a successful
        // reply stops the spinner and stays on page 1.
        swipeToRefresh.isRefreshing = false
        flipper.displayedChild = 1
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) return

        // Stopped before the check below, so a failed reload over a shown list still ends the
        // spinner.
        swipeToRefresh.isRefreshing = false
        // A failed reload keeps the list that is already shown.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2
            // The message comes from the controller that reported the failure.
            errorMessage.text = controller.errorMessage
        }
    }
}
