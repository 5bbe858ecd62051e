/*
 * Shows a combined search result of places and dishes for one query in a two-column grid. A
 * ViewFlipper switches between the loading, result, error and empty states. The query arrives in
 * the arguments bundle built by newInstance and is read in onCreate. onActivityCreated registers
 * the fragment as listener of its SearchController and starts searchAll unless the adapter already
 * holds items. The controller's onStarted, onSucceeded and onFailed callbacks pick the flipper
 * child and fill the adapter list from the SearchAllResult. Swipe-to-refresh, retry and a local
 * "city_changed" broadcast rerun the search, while toolbar actions and show-all rows open other
 * screens.
 */
package com.mivario.eda.search

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.base.listeners.OnShowAllResultClickListener
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.models.Place
import com.mivario.eda.search.adapters.SearchAllAdapter
import com.mivario.eda.search.controllers.SearchController
import com.mivario.eda.search.models.SearchAllResult

import kotlin.jvm.JvmStatic

class SearchResultAllFragment : BaseFragment(), DataLoadListener {

    /**
     * Null when the arguments carry no query; every search, retry and show-all call is then
     * skipped through the ?.let guards.
     */
    private var searchQuery: String? = null

    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var searchResultList: RecyclerView
    private lateinit var searchResultTitle: TextView
    /**
     * Built in onCreate rather than onCreateView, so its item list outlives a recreated view;
     * onActivityCreated relies on that to skip a second search.
     */
    private lateinit var adapterResults: SearchAllAdapter
    /**
     * Shared by every search trigger; its result is read back in onSucceeded and its errorMessage
     * in onFailed.
     */
    private val searchAllController = SearchController()
    private lateinit var flipper: ViewFlipper
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    /**
     * Reruns the current query after a "city_changed" local broadcast, clearing the adapter list
     * first because onSucceeded only appends to it.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                adapterResults.items.clear()
                adapterResults.notifyDataSetChanged()
                searchQuery?.let { searchAllController.searchAll(it) }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        searchAllController.registerListener(this)

        // Items left from an earlier view mean the result is already loaded, so child 1 is shown
        // directly instead of querying again.
        if (adapterResults.items.isEmpty()) {
            searchQuery?.let { searchAllController.searchAll(it) }
        } else {
            flipper.displayedChild = 1
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume for the action "city_changed", after dropping the earlier
        // registration so the receiver is held once; the matching unregister call is in onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(broadcastReceiver, IntentFilter("city_changed"))
    }

    override fun onDestroy() {
        super.onDestroy()

        searchAllController.unregisteredListener(this)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to "Просмотр"))

        adapterResults = SearchAllAdapter(context)

        searchQuery = arguments?.getString(SEARCH_QUERY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_search_result_all, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        // The title shows the query, which onCreate has already read from the arguments before
        // this runs.
        toolbar?.title = searchQuery
        toolbar?.inflateMenu(R.menu.search_menu)
        toolbar?.menu?.findItem(R.id.cart)?.isVisible = false
        toolbar?.menu?.findItem(R.id.clear_search)?.isVisible = true
        // Clear search opens the suggestion screen with an empty query; the handler returns true
        // for every item, marking the click consumed.
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.clear_search) {
                searchInvoke("")
            }
            true
        }
        // Tapping the toolbar reopens the suggestion screen prefilled with the current query.
        toolbar?.setOnClickListener {
            searchQuery?.let { query ->
                searchInvoke(query)
            }
        }

        flipper = view.findViewById(R.id.flipper)
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)

        // Retry reruns the query without clearing the list, unlike refresh and the broadcast.
        retryButton.setOnClickListener {
            searchQuery?.let { query -> searchAllController.searchAll(query) }
        }

        swipeToRefresh = view.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // Refresh clears the list and hides the title before searching, since onSucceeded appends
        // rather than replaces; the spinner is stopped in onSucceeded or onFailed.
        swipeToRefresh.setOnRefreshListener {
            adapterResults.items.clear()
            adapterResults.notifyDataSetChanged()
            searchResultTitle.visibility = View.GONE
            searchQuery?.let { searchAllController.searchAll(it) }
        }

        adapterResults.setItemPlaceClickListener(object : OnPlaceItemClickListener {
            override fun onClick(place: Place) {
                Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to mapOf("Переход к заведению" to place.name)))
                startActivity(
                    Intent(context, PlaceDetailsActivity::class.java)
                        .putExtra("place_id", place.id)
                )
            }
        })

        adapterResults.setItemDishClickListener(object : OnDishItemClickListener {
            override fun onClick(dish: Dish) {
                Analytics.trackEvent("Поиск",
                    mapOf("Результаты поиска" to mapOf("Переход к блюду" to mapOf(dish.placeName to dish.name))))
                startActivity(
                    Intent(context, DishDetailsActivity::class.java)
                        .putExtra("dish_id", dish.id)
                )
            }
        })

        adapterResults.setShowAllResultsClickListener(object : OnShowAllResultClickListener {
            override fun showAllDishesResults() {
                // answerType 0 is passed for the dish list and 1 for the place list to
                // SearchResultTypeFragment.
                searchQuery?.let { showAllResults(it, SearchResultTypeFragment.DISH_LIST_RESULT) }
            }

            override fun showAllPlacesResults() {
                searchQuery?.let { showAllResults(it, SearchResultTypeFragment.PLACE_LIST_RESULT) }
            }

        })

        searchResultTitle = view.findViewById(R.id.search_result_title)

        searchResultList = view.findViewById(R.id.search_result)
        searchResultList.adapter = adapterResults
        searchResultList.layoutManager = GridLayoutManager(context, 2)
        // The divider text and divider button items span the full row width
        (searchResultList.layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Any other view type takes one of the two spans, so those items sit two per row; a
            // null adapter yields a null type and also gets one span.
            override fun getSpanSize(position: Int): Int {
                val viewType = searchResultList.adapter?.getItemViewType(position)
                return if (viewType == SearchAllAdapter.DIVIDER_TEXT_ITEM || viewType == SearchAllAdapter.DIVIDER_BUTTON_ITEM) 2 else 1
            }
        }

        return view
    }

    /**
     * Replaces the content frame with a per-type result list and adds it to the back stack, so
     * back returns to this combined list.
     */
    private fun showAllResults(query: String, answerType: Int) {
        rootFragmentManager
            .beginTransaction()
            .replace(R.id.content_frame, SearchResultTypeFragment.newInstance(query, answerType))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Removes this fragment, pops the top back-stack entry, then pushes a SearchSuggestionFragment
     * for the query; the three operations are queued on the fragment manager in this order.
     */
    private fun searchInvoke(query: String) {
        rootFragmentManager
            .beginTransaction()
            .remove(this)
            .commit()
        rootFragmentManager.popBackStack()
        rootFragmentManager
            .beginTransaction()
            .replace(R.id.content_frame, SearchSuggestionFragment.newInstance(query))
            .addToBackStack(null)
            .commit()
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // Child 0 is shown whenever a search starts; the isAdded checks here and below drop
            // callbacks that arrive after the fragment left its activity.
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // The cast assumes the shared controller's result is a SearchAllResult.
            val result = searchAllController.result as SearchAllResult
            if (!result.title.isNullOrBlank()) {
                searchResultTitle.visibility = View.VISIBLE
                // The title is parsed as HTML and its links are made clickable through
                // LinkMovementMethod.
                searchResultTitle.text = HtmlCompat.fromHtml(result.title, HtmlCompat.FROM_HTML_MODE_LEGACY)
                searchResultTitle.movementMethod = LinkMovementMethod.getInstance()
            } else {
                searchResultTitle.visibility = View.GONE
            }
            // Each non-empty section adds a header row, its items, and a show-all button row only
            // when expandable; places always come before dishes. For example, 3 places with
            // isExpandable set add 5 rows.
            if (result.placesResult.items.isNotEmpty()) {
                adapterResults.items.add(SearchAllAdapter.DividerTextItem(result.placesResult.title))
                adapterResults.items.addAll(result.placesResult.items)
                if (result.placesResult.isExpandable)
                    adapterResults.items.add(SearchAllAdapter.DividerButtonItem(result.placesResult.expandableText))
            }
            if (result.dishesResult.items.isNotEmpty()) {
                adapterResults.items.add(SearchAllAdapter.DividerTextItem(result.dishesResult.title))
                adapterResults.items.addAll(result.dishesResult.items)
                if (result.dishesResult.isExpandable)
                    adapterResults.items.add(SearchAllAdapter.DividerButtonItem(result.dishesResult.expandableText))
            }
            adapterResults.notifyDataSetChanged()
            // Both sections empty shows the EMPTY_SEARCH_LAYOUT child, index 3; otherwise the
            // results child 1.
            if (result.placesResult.items.isEmpty() && result.dishesResult.items.isEmpty()) {
                flipper.displayedChild = EMPTY_SEARCH_LAYOUT
            } else {
                flipper.displayedChild = 1
            }
            swipeToRefresh.isRefreshing = false
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            swipeToRefresh.isRefreshing = false
            // When results are already displayed, a failure only stops the spinner and keeps them
            // visible; otherwise child 2 shows the controller's error text.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            }
        }
    }

    companion object {
        private const val SEARCH_QUERY: String = "search_query"
        /**
         * Flipper child index shown when both sections come back empty.
         */
        private const val EMPTY_SEARCH_LAYOUT = 3

        @JvmStatic
        fun newInstance(query: String?): SearchResultAllFragment {
            return SearchResultAllFragment().apply {
                arguments = Bundle().apply {
                    putString(SEARCH_QUERY, query)
                }
            }
        }
    }
}
