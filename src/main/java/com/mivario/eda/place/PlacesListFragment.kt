/*
 * Shows a list of places for one cuisine, loaded through a PlacesListController that calls this
 * fragment back as its DataLoadListener. A reload with the current sort comes from a swipe, the
 * retry button, refresh(), or a "city_changed" local broadcast. A reload also comes from picking a
 * different sort. A ViewFlipper switches between three children: 0 while loading, 1 for the list
 * and 2 for the error. The two checkboxes filter the last loaded list in memory without a new
 * request.
 */
package com.mivario.eda.place

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.main.models.SectionType
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.place.adapters.PlacesAdapter
import com.mivario.eda.place.controllers.PlacesListController
import com.mivario.eda.place.controllers.responses.PlacesListResponse
import com.mivario.eda.place.models.Place

import java.util.Date

class PlacesListFragment : BaseFragment(), DataLoadListener {
    /**
     * Null when the fragment was built without a cuisine id; the first load in onActivityCreated
     * is then skipped.
     */
    private var cuisineId: String? = null
    lateinit var listViewType: SectionViewType
    private var curSortType = "rating"
    /**
     * Starts empty so it differs from any real sort type; the first radio change therefore always
     * triggers a load, even when the same sort is already shown.
     */
    private var lastSortType = ""

    /**
     * Belongs to the fragment instance, so its last result outlives a recreated view and is
     * redrawn in onActivityCreated.
     */
    private var placeListController = PlacesListController()

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null)
                // Reloads with the sort currently selected.
                placeListController.getPlacesListByCuisine(cuisineId, curSortType)
        }
    }

    companion object {
        private const val CUISINE_ID = "cuisine_id"
        private const val LIST_VIEW_TYPE = "list_view_type"
        private const val TITLE = "title"
        private const val BY_RATING = "rating"
        private const val BY_NAME = "name"

        /**
         * The fragment must be created here: onCreate reads the view type with !!, so missing
         * arguments throw.
         */
        @JvmStatic
        fun newInstance(cuisineId: String, title: String, listViewType: SectionViewType) =
                PlacesListFragment().apply {
                    arguments = Bundle().apply {
                        putString(CUISINE_ID, cuisineId)
                        putString(TITLE, title)
                        // Stored as the enum name and turned back with valueOf in onCreate.
                        putString(LIST_VIEW_TYPE, listViewType.name)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.trackEvent("Список заведений", mapOf("Просмотр" to ""))

        cuisineId = arguments?.getString(CUISINE_ID)
        listViewType = SectionViewType.valueOf(arguments?.getString(LIST_VIEW_TYPE)!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        placeListController.registerListener(this)

        val title = arguments?.getString(TITLE)
        toolbar?.title = title

        // With no result yet, a load is started; otherwise the kept result or error is replayed
        // through the same callbacks that a live load would use.
        if (placeListController.getResult() == null) {
            if (!cuisineId.isNullOrEmpty())
                placeListController.getPlacesListByCuisine(cuisineId, curSortType)
        } else {
            val result = placeListController.resultResponse
            if (result is PlacesListResponse) {
                onSucceeded(placeListController)
            } else if (result is ErrorResponse) {
                onFailed(placeListController)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered on each resume and removed in onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, IntentFilter("city_changed"))

        // Hands the current time in milliseconds to the base class.
        refreshWithTimer(Date().time)
    }

    override fun refresh() {
        super.refresh()

        placeListController.getPlacesListByCuisine(cuisineId, curSortType)
    }

    override fun onDestroy() {
        super.onDestroy()
        placeListController.unregisteredListener(this)

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    private lateinit var placesListView: RecyclerView
    private lateinit var placesList: ArrayList<Place>
    private var placesAdapter: PlacesAdapter? = null
    private lateinit var flipper: ViewFlipper
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var sortGroup: RadioGroup
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var filterPayForCard: CheckBox
    private lateinit var filterSelfExport: CheckBox

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_places_list, container, false)

        flipper = v.findViewById(R.id.flipper)

        toolbar = v.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.main_menu)

        // Tapping the toolbar scrolls the list back to the top.
        toolbar?.setOnClickListener {
            placesListView.smoothScrollToPosition(0)
        }

        swipeToRefresh = v.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        swipeToRefresh.setOnRefreshListener {
            placeListController.getPlacesListByCuisine(cuisineId, curSortType)
        }

        placesListView = v.findViewById(R.id.places_list)

        retryButton = v.findViewById(R.id.retry_button)
        errorMessage = v.findViewById(R.id.error_text)

        retryButton.setOnClickListener {
            placeListController.getPlacesListByCuisine(cuisineId, curSortType)
        }

        sortGroup = v.findViewById(R.id.sort_group)
        // Example: the list opens sorted by rating and lastSortType is empty, so tapping "rating"
        // reloads once. Tapping it again does nothing until "name" has been chosen.
        sortGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.sort_by_name -> curSortType = BY_NAME
                R.id.sort_by_rating -> curSortType = BY_RATING
            }

            // When offline, curSortType is still updated, so the next swipe, retry or broadcast
            // loads with the newly chosen sort.
            if (isNetworkAvailable()) {
                if (curSortType != lastSortType) {
                    lastSortType = curSortType
                    placeListController.getPlacesListByCuisine(cuisineId, lastSortType)
                }
            } else
                Toast.makeText(context, "Отсутствует интернет-соединение.", Toast.LENGTH_SHORT).show()
        }

        filterPayForCard = v.findViewById(R.id.filter_pay_for_card)
        // Both checkboxes refilter the full loaded list rather than the one currently shown, so
        // unchecking a box brings its places back.
        filterPayForCard.setOnClickListener {
            placesAdapter?.places = filterPlacesList(placesList)
            placesAdapter?.notifyDataSetChanged()
        }

        filterSelfExport = v.findViewById(R.id.filter_self_export)
        filterSelfExport.setOnClickListener {
            placesAdapter?.places = filterPlacesList(placesList)
            placesAdapter?.notifyDataSetChanged()
        }

        when (listViewType) {
            SectionViewType.ListVertical -> placesListView.layoutManager = LinearLayoutManager(context)
            SectionViewType.ListGrid -> {
                val layoutManager = GridLayoutManager(context, 2)
                placesListView.layoutManager = layoutManager
                // headers span both grid columns
                layoutManager.spanSizeLookup=object :GridLayoutManager.SpanSizeLookup(){
                    // Before the first successful load the adapter is null, so every position gets
                    // one column.
                    override fun getSpanSize(position: Int): Int {
                        // Headers fill the whole row of the 2-column grid, and every
                        // other item takes one column.
                        return if(placesAdapter?.getItemViewType(position)==PlacesAdapter.TYPE_HEADER) 2
                        else 1
                    }
                }
            }
            else -> {}
        }

        return v
    }

    /**
     * Both filters combine as AND: with both boxes checked, only places that accept cards and
     * offer self export remain. With neither box checked, a copy of the list is returned
     * unchanged.
     */
    private fun filterPlacesList(list: List<Place>): List<Place> {
        var filteredList = list.toList()

        if (filterPayForCard.isChecked)
            filteredList = placesList.filter { it.cardPaySupport }

        if (filterSelfExport.isChecked)
            filteredList = filteredList.filter { it.isSelfExport }

        return filteredList
    }

    private fun isNetworkAvailable(): Boolean {
        // Reports connectivity from the active network only.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded){
            // A reload keeps the list visible instead of flashing the loading view.
            if (flipper.displayedChild != 1)
                flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded){
            // Saved so the filter checkboxes can refilter it later.
            placesList = placeListController.getResult()

            val list = filterPlacesList(placesList)

            // A new adapter is built on every success, so the filters chosen before the reload are
            // applied to the fresh data.
            placesAdapter = PlacesAdapter(list, context,listViewType, SectionType.PlacesList, object : OnPlaceItemClickListener {
                override fun onClick(place: Place) {
                    Analytics.trackEvent("Список заведений", mapOf("Переход к заведению" to place.name))

                    // The details screen gets both the place id and the cuisine this list was
                    // opened for.
                    val intent = Intent(context, PlaceDetailsActivity::class.java)
                    intent.putExtra("place_id", place.id)
                    intent.putExtra(PlaceDetailsActivity.CUISINE_ID, cuisineId)
                    startActivity(intent)
                }
            })
            placesListView.adapter = placesAdapter
            // Called after the adapter is attached and before the redraw.
            placesAdapter!!.addCountHeader(true)
            placesAdapter!!.notifyDataSetChanged()

            // Stops the swipe spinner whichever action started the load.
            swipeToRefresh.isRefreshing=false

            flipper.displayedChild = 1
        }

    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded){
            swipeToRefresh.isRefreshing=false
            // When a list is already on screen, it stays visible and the error is not shown.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            }
        }
    }

}
