/*
 * Shows the search landing page: a search field that opens the suggestion screen, and a list of
 * dish, place and cuisine sections loaded through SearchPageController. The fragment registers as
 * the controller's listener, and the onStarted, onSucceeded and onFailed callbacks switch the
 * ViewFlipper between child 0 (loading), child 1 (the section list) and child 2 (the error text
 * with a retry button). The page is fetched again on retry and whenever a local "city_changed"
 * broadcast arrives. Taps on list items open dish or place details, or a places list filtered by
 * cuisine.
 */
package com.mivario.eda.search

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.cuisines.models.Cuisine
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.adapters.MainPageAdapter
import com.mivario.eda.main.controllers.responses.MainPageResponse
import com.mivario.eda.main.models.CuisinesSection
import com.mivario.eda.main.models.DishesSection
import com.mivario.eda.main.models.MainPageItem
import com.mivario.eda.main.models.PlacesSection
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesListFragment
import com.mivario.eda.place.models.Place
import com.mivario.eda.search.controllers.SearchPageController

class SearchFragment : BaseFragment(), DataLoadListener {

    /**
     * The controller belongs to the fragment instance rather than the view, so a loaded result
     * outlives view recreation and onActivityCreated can reuse it.
     */
    private val searchController = SearchPageController()

    private lateinit var searchField: LinearLayout
    private lateinit var flipper: ViewFlipper
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var sectionsList: RecyclerView

    /**
     * Any non-null intent that matches the filter triggers a new fetch. The receiver is
     * unregistered only in onDestroy, so broadcasts still reach it while the fragment is paused.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null){
                searchController.getSearchPage()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.trackEvent("Поиск", mapOf("Просмотр" to ""))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        searchController.registerListener(this)

        // A null result means nothing has been fetched yet. Otherwise the stored response is
        // replayed by type, so a recreated view is rebuilt without a network call: a cached
        // MainPageResponse goes straight to onSucceeded, and an ErrorResponse goes to onFailed.
        if (searchController.result == null) {
            searchController.getSearchPage()
        } else {
            when (searchController.resultResponse) {
                is ErrorResponse -> onFailed(searchController)
                is MainPageResponse -> onSucceeded(searchController)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.title = "Поиск"
        toolbar?.inflateMenu(R.menu.search_menu)
        // Tapping the toolbar scrolls the list back to the top. sectionsList is assigned later in
        // this method, but always before any click can arrive.
        toolbar?.setOnClickListener {
            sectionsList.smoothScrollToPosition(0)
        }

        searchField = view.findViewById(R.id.search_field)
        // The field only navigates. It replaces content_frame in the root fragment manager and
        // adds the transaction to the back stack, so Back returns to this page.
        searchField.setOnClickListener {
            Analytics.trackEvent("Поиск", mapOf("Начать поиск" to ""))
            rootFragmentManager.beginTransaction()
                .replace(R.id.content_frame, SearchSuggestionFragment())
                .addToBackStack(null)
                .commit()
        }

        sectionsList = view.findViewById(R.id.sections_list)
        sectionsList.layoutManager = LinearLayoutManager(context)

        isUpButtonVisible = false

        flipper = view.findViewById(R.id.flipper)
        retryButton = view.findViewById(R.id.retry_button)
        retryButton.setOnClickListener {
            searchController.getSearchPage()
        }
        errorMessage = view.findViewById(R.id.error_text)

        return view
    }

    override fun onResume() {
        super.onResume()

        (activity as MainActivity).bottomNavigationView.visibility = View.VISIBLE

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(broadcastReceiver, IntentFilter("city_changed"))
        // Rebinds the current rows on every resume. Before the first successful load the adapter
        // is null and this call does nothing.
        sectionsList.adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener stays registered after the view is destroyed, so callbacks can still arrive
        // without a view; each callback checks isAdded first.
        searchController.unregisteredListener(this)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // The loading child is shown only when content is not already displayed. A refresh
            // from retry or a city change therefore keeps the old list on screen.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 0
            }
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // The cast expects the controller's result to be an ArrayList of MainPageItem. Every
            // success builds a new adapter, and that adapter replaces the previous one.
            val mainPageItems = searchController.result as ArrayList<MainPageItem>
            val adapter = MainPageAdapter(mainPageItems, context, this)
            adapter.itemsClickListener = (object : MainPageAdapter.OnItemsClickListener {
                override fun onDishItemClick(dishItem: Dish, section: DishesSection) {
                    Analytics.trackEvent(
                        "Поиск",
                        mapOf("Переход к блюду" to mapOf(dishItem.placeName to dishItem.name))
                    )
                    startActivity(
                        Intent(context, DishDetailsActivity::class.java)
                            .putExtra("dish_id", dishItem.id)
                    )
                }

                override fun onPlaceItemClick(placeItem: Place, section: PlacesSection) {
                    Analytics.trackEvent(
                        "Поиск",
                        mapOf("Переход к заведению" to placeItem.name)
                    )
                    startActivity(
                        Intent(context, PlaceDetailsActivity::class.java)
                            .putExtra("place_id", placeItem.id)
                    )
                }

                override fun onCuisineItemClick(cuisineItems: Cuisine, section: CuisinesSection) {
                    Analytics.trackEvent(
                        "Поиск",
                        mapOf("Переход к кухне" to cuisineItems.name)
                    )
                    rootFragmentManager.beginTransaction()
                        .replace(
                            R.id.content_frame,
                            PlacesListFragment.newInstance(
                                cuisineItems.id,
                                cuisineItems.name,
                                SectionViewType.ListGrid
                            )
                        )
                        .addToBackStack(null)
                        .commit()
                }
            })
            sectionsList.adapter = adapter

            // Child 1 is the section list, and it is the state the loading and error branches
            // check for.
            flipper.displayedChild = 1
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            // A failure replaces the screen with the error view only when no content is showing.
            // For example, if a fetch after a city change fails while the list is visible, the
            // list stays and a toast shows the controller's message instead.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            } else {
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
