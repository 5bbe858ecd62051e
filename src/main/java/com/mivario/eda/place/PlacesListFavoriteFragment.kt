/*
 * Shows favourite places in a two-column grid loaded through
 * PlacesListController.getFavoritePlaces, which takes no parameters. onActivityCreated registers
 * the fragment as the controller's DataLoadListener and either requests data or replays the stored
 * response. The onStarted, onSucceeded and onFailed callbacks then switch a ViewFlipper between
 * child 0 while a load runs, 1 for the grid, 2 for an error and EMPTY_LIST for an empty result.
 * Swipe, the retry button and refresh() each call getFavoritePlaces again.
 */
package com.mivario.eda.place

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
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

import kotlin.jvm.JvmStatic

class PlacesListFavoriteFragment : BaseFragment(), DataLoadListener {

    private val placeListController = PlacesListController()

    private lateinit var placesList: RecyclerView

    private lateinit var flipper: ViewFlipper

    private lateinit var swipeToRefresh: SwipeRefreshLayout

    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_place_list_favorite, container, false)
        flipper = rootView.findViewById(R.id.flipper)

        toolbar = rootView.findViewById(R.id.toolbar)
        // The title is set here because newInstance passes no arguments.
        toolbar?.title = "Избранные заведения"
        toolbar?.setOnClickListener {
            placesList.smoothScrollToPosition(0)
        }

        swipeToRefresh = rootView.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        swipeToRefresh.setOnRefreshListener { placeListController.getFavoritePlaces() }

        errorMessage = rootView.findViewById(R.id.error_text)
        retryButton = rootView.findViewById(R.id.retry_button)
        retryButton.setOnClickListener {
            placeListController.getFavoritePlaces()
        }

        placesList = rootView.findViewById(R.id.places_list)
        // Two columns, paired with SectionViewType.ListGrid when the adapter is built in
        // onSucceeded.
        placesList.layoutManager = GridLayoutManager(context, 2)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered before the first request so callbacks reach this fragment; onDestroy
        // unregisters it.
        placeListController.registerListener(this)

        // With no result yet a request starts; otherwise the stored response is replayed,
        // onSucceeded for a PlacesListResponse and onFailed for an ErrorResponse.
        if (null == placeListController.result) {
            placeListController.getFavoritePlaces()
        } else {
            when (placeListController.resultResponse) {
                is PlacesListResponse -> onSucceeded(placeListController)
                is ErrorResponse -> onFailed(placeListController)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Passes the current time in milliseconds to the base class's refreshWithTimer.
        refreshWithTimer(Date().time)
    }

    override fun refresh() {
        super.refresh()

        placeListController.getFavoritePlaces()
    }

    override fun onDestroy() {
        super.onDestroy()

        placeListController.unregisteredListener(this)
    }


    companion object {
        @JvmStatic
        fun newInstance() = PlacesListFavoriteFragment()

        /**
         * Flipper index used when the loaded list is empty; indexes 0 to 2 are set by onStarted,
         * onSucceeded and onFailed.
         */
        private const val EMPTY_LIST = 3
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (!isAdded) return

        // A grid that is already showing stays visible during a reload; otherwise child 0 is
        // shown.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) return

        // A new adapter is built on every success; unlike the rating list, a tap logs nothing and
        // only opens PlaceDetailsActivity with the place_id extra.
        placesList.adapter = PlacesAdapter(
            placeListController.result,
            context,
            SectionViewType.ListGrid,
            SectionType.PlacesList,
            object : OnPlaceItemClickListener {
                override fun onClick(place: Place) {
                    startActivity(
                        Intent(context, PlaceDetailsActivity::class.java).putExtra(
                            "place_id",
                            place.id
                        )
                    )
                }
            }
        )

        swipeToRefresh.isRefreshing = false

        // Chosen by result size: 0 items shows child 3 (EMPTY_LIST), while 1 or more shows the
        // grid at child 1.
        if (placeListController.result.size > 0) {
            flipper.displayedChild = 1
        } else {
            flipper.displayedChild = EMPTY_LIST
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) return

        swipeToRefresh.isRefreshing = false
        // An error is shown only when the grid is not visible; after an empty result the flipper
        // is on child 3, so a later failure does switch it to child 2 and set the text.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2

            errorMessage.text = controller.errorMessage
        }
    }
}
