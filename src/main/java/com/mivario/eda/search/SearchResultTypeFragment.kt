/*
 * Shows search results of one kind, dishes or places as chosen by the fragment arguments, in a
 * two-column grid that loads page by page through a SearchController, which reports back through
 * the DataLoadListener callbacks. onCreate reads the arguments and builds the adapter,
 * onCreateView wires the toolbar, retry button, swipe refresh and scroll paging, and
 * onActivityCreated then registers the listener and requests the first page at offset 0. The
 * callbacks switch the ViewFlipper between child 0 while a first load starts, child 1 for the list
 * and child 2 for an error. itemsLoadedCount and itemsTotalCount are shared by every load path:
 * they decide the next offset and whether more pages exist.
 */
package com.mivario.eda.search

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.models.Place
import com.mivario.eda.search.adapters.SearchResultAdapter
import com.mivario.eda.search.controllers.SearchController
import com.mivario.eda.search.models.SearchResult

class SearchResultTypeFragment : BaseFragment(), DataLoadListener {

    private lateinit var flipper: ViewFlipper
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView

    private lateinit var searchResultList: RecyclerView

    private lateinit var swipeToRefresh: SwipeRefreshLayout

    private lateinit var itemsAdapter: SearchResultAdapter

    /**
     * One controller per fragment; it is registered in onActivityCreated and unregistered only in
     * onDestroy, so callbacks can arrive while the fragment is not added, which is why each
     * callback checks isAdded.
     */
    private var searchController = SearchController()
    /**
     * Offset for the next page request; it grows by each page's size in onSucceeded and goes back
     * to 0 only on swipe refresh.
     */
    private var itemsLoadedCount: Int = 0
    /**
     * Total match count reported by the last successful load; while it is 0, scroll paging never
     * requests more.
     */
    private var itemsTotalCount: Int = 0
    /**
     * Nullable because arguments?.getInt yields null when there are no arguments, and then no when
     * branch matches and no search runs.
     */
    private var resultType: Int? = DISH_LIST_RESULT

    private var searchQuery: String? = ""
    private var cartTotalSum: Int = 0

    companion object {
        const val DISH_LIST_RESULT = 0
        const val PLACE_LIST_RESULT = 1
        const val SEARCH_TYPE_RESULT = "search_type_result"
        const val SEARCH_QUERY = "search_query"

        /**
         * Creates and return a new fragment for the given parameters
         * @param query - search query string
         * @param resultType - type of the search result list
         * @return A new instance of fragment SearchResultTypeFragment
         */
        @JvmStatic
        fun newInstance(query: String, resultType: Int): SearchResultTypeFragment {
            val fragment = SearchResultTypeFragment()
            val bundle = Bundle()
            bundle.putInt(SEARCH_TYPE_RESULT, resultType)
            bundle.putString(SEARCH_QUERY, query)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to "Просмотр"))
        // With arguments present but the key missing, getInt returns 0, which equals
        // DISH_LIST_RESULT.
        resultType = arguments?.getInt(SEARCH_TYPE_RESULT)
        searchQuery = arguments?.getString(SEARCH_QUERY)
        // Created here rather than in onCreateView so loaded items survive a recreated view, which
        // lets onActivityCreated skip reloading.
        itemsAdapter = SearchResultAdapter(requireContext())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        searchController.registerListener(this)
        // Only an empty adapter triggers a first request; otherwise the kept items are shown at
        // once, since onCreateView has already set flipper.
        if (itemsAdapter.items.isEmpty()) {
            when (resultType) {
                DISH_LIST_RESULT -> searchController.searchDishes(searchQuery, 0)
                PLACE_LIST_RESULT -> searchController.searchPlaces(searchQuery, 0)
            }
        } else {
            flipper.displayedChild = 1
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_search_result_all, container, false)
        toolbar = v.findViewById(R.id.toolbar)
        toolbar?.title = searchQuery
        toolbar?.inflateMenu(R.menu.search_menu)
        // The menu is shared with other search screens, so the cart item is hidden and the clear
        // item shown for this page.
        toolbar?.menu?.findItem(R.id.cart)?.isVisible = false
        toolbar?.menu?.findItem(R.id.clear_search)?.isVisible = true
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.clear_search) {
                Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to
                        mapOf("Нажатие кнопки" to it.title)))
                // Removes this fragment and pops the back stack before opening an empty suggestion
                // screen, so clearing the search does not stack another results page.
                rootFragmentManager.beginTransaction().remove(this@SearchResultTypeFragment).commit()
                rootFragmentManager.popBackStack()
                rootFragmentManager.beginTransaction()
                        .replace(R.id.content_frame, SearchSuggestionFragment())
                        .addToBackStack(null)
                        .commit()
            }
            // Returning true marks every menu click as handled, not only the clear item.
            true
        }

        // Tapping the toolbar reopens suggestions with the current query, so it can be edited
        // instead of cleared.
        toolbar?.setOnClickListener {
            Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to "Начать поиск"))
            rootFragmentManager.beginTransaction().remove(this@SearchResultTypeFragment).commit()
            rootFragmentManager.popBackStack()
            rootFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, SearchSuggestionFragment.newInstance(searchQuery))
                    .addToBackStack(null)
                    .commit()
        }

        flipper = v.findViewById(R.id.flipper)
        retryButton = v.findViewById(R.id.retry_button)
        errorMessage = v.findViewById(R.id.error_text)

        // This button sits on the full-page error shown only while the list has not appeared, so
        // it restarts from offset 0.
        retryButton.setOnClickListener {
            when (resultType) {
                DISH_LIST_RESULT -> searchController.searchDishes(searchQuery, 0)
                PLACE_LIST_RESULT -> searchController.searchPlaces(searchQuery, 0)
            }
        }

        // The footer retry continues from itemsLoadedCount so pages already shown are not fetched
        // again.
        itemsAdapter.setOnTryAgainListener(object : BaseAdapter.OnTryAgainButtonListener {
            override fun onTryAgain() {
                when (resultType) {
                    DISH_LIST_RESULT -> searchController.searchDishes(searchQuery, itemsLoadedCount)
                    PLACE_LIST_RESULT -> searchController.searchPlaces(searchQuery, itemsLoadedCount)
                }
            }
        })

        itemsAdapter.setItemPlaceClickListener(object : OnPlaceItemClickListener {
            override fun onClick(place: Place) {
                Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to
                        mapOf("Переход к заведению" to place.name)))
                startActivity(Intent(context, PlaceDetailsActivity::class.java)
                        .putExtra("place_id", place.id))
            }
        })

        itemsAdapter.setItemDishClickListener(object : OnDishItemClickListener {
            override fun onClick(dish: Dish) {
                Analytics.trackEvent("Поиск", mapOf("Результаты поиска" to
                        mapOf("Переход к блюду" to mapOf(dish.placeName to dish.name))))
                startActivity(Intent(context, DishDetailsActivity::class.java)
                        .putExtra("dish_id", dish.id))
            }
        })

        swipeToRefresh = v.findViewById(R.id.swipe_to_refresh)

        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        swipeToRefresh.setOnRefreshListener {
            // Offset and items are cleared before the request, so onSucceeded appends the fresh
            // first page to an empty list; itemsTotalCount is simply overwritten on success.
            itemsLoadedCount = 0
            itemsAdapter.items.clear()
            itemsAdapter.notifyDataSetChanged()
            when (resultType) {
                DISH_LIST_RESULT -> searchController.searchDishes(searchQuery, 0)
                PLACE_LIST_RESULT -> searchController.searchPlaces(searchQuery, 0)
            }
        }

        searchResultList = v.findViewById(R.id.search_result)
        searchResultList.layoutManager = GridLayoutManager(context, 2)
        searchResultList.adapter = itemsAdapter

        searchResultList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast succeeds because GridLayoutManager extends LinearLayoutManager.
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val totalItemCount = linearLayoutManager?.itemCount
                val lastVisible = linearLayoutManager?.findLastVisibleItemPosition()
                // Fires when the last position is visible: with 20 items, when position 19 shows,
                // and only if no request is running.
                if (!searchController.isWorking && lastVisible == totalItemCount?.minus(1)) {
                    // An error footer stops automatic loading until the user taps try again; with
                    // 20 loaded of 45 found, the next page starts at offset 20, and at 45 of 45
                    // loading stops.
                    if (!itemsAdapter.hasFooterError() && itemsLoadedCount < itemsTotalCount) {
                        // The loading footer is added before the request and removed in
                        // onSucceeded.
                        itemsAdapter.addFooterLoad()
                        when (resultType) {
                            DISH_LIST_RESULT -> searchController.searchDishes(searchQuery, itemsLoadedCount)
                            PLACE_LIST_RESULT -> searchController.searchPlaces(searchQuery, itemsLoadedCount)
                        }
                    }
                }
            }
        })

        (searchResultList.layoutManager as GridLayoutManager).spanSizeLookup =  object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The grid has two columns, so a span of 1 puts two results per row and a span of
                // 2 lets footers fill the row.
                val viewType = itemsAdapter.getItemViewType(position)
                // Dish and place items take one column, everything else spans the full row
                return when (viewType) {
                    SearchResultAdapter.DISH_ITEM, SearchResultAdapter.PLACE_ITEM ->
                        1
                    else ->
                        2
                }
            }
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops callbacks for this fragment once it is destroyed.
        searchController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // Once the list is visible, paging and refresh keep it on screen rather than flipping
            // back to the child 0 view.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 0
            }
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            val searchResult = searchController.result as SearchResult<*>
            // foundItems is the total for the query and feeds the paging check in the scroll
            // listener.
            itemsTotalCount = searchResult.foundItems
            itemsLoadedCount += searchResult.items.size

            // The loading footer is removed before the insert so the range below points at the new
            // items: if itemCount is 30 after adding 10, the inserted range starts at 20.
            itemsAdapter.removeFooterLoad()
            itemsAdapter.items.addAll(searchResult.items as Collection<Any>)
            itemsAdapter.notifyItemRangeInserted(itemsAdapter.itemCount -
                    searchResult.items.size, searchResult.items.size)
            // Ends the refresh spinner whether this load came from a refresh or from paging.
            swipeToRefresh.isRefreshing = false
            flipper.displayedChild = 1
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            swipeToRefresh.isRefreshing = false
            // A failure before the list appears shows the error page with the controller's
            // message; a later failure adds an error footer, which also blocks scroll paging until
            // retried.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            } else {
                itemsAdapter.addFooterError()
            }
        }
    }
}
