/*
 * Shows a vertical list of places loaded by PlacesListController.getPlacesListByRating, using a
 * params string taken from the fragment arguments. onCreateView wires the views. onActivityCreated
 * registers the fragment as the controller's DataLoadListener and either starts a request or
 * replays the stored response. The controller then calls back onStarted, onSucceeded or onFailed.
 * A ViewFlipper switches between child 0 while a load runs, child 1 with the list and child 2 with
 * the error text, and swipe, retry and refresh() all repeat the same request with the same params.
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

import kotlin.jvm.JvmStatic

class PlacesListByRatingFragment : BaseFragment(), DataLoadListener {

    private val placeListController = PlacesListController()

    /**
     * Set only in onActivityCreated from the ARGUMENTS entry, falling back to an empty string; the
     * swipe, retry and refresh handlers read it, so they depend on onActivityCreated having run
     * first.
     */
    private lateinit var expandableParams: String

    private lateinit var placesList: RecyclerView

    private lateinit var flipper: ViewFlipper

    private lateinit var swipeToRefresh: SwipeRefreshLayout

    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view event is tracked only for a non-empty title, which becomes the key of the
        // event's map.
        val title = arguments?.getString(TITLE)
        if (!title.isNullOrEmpty()) {
            Analytics.trackEvent(
                "Список заведений",
                mapOf(title to "Просмотр")
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_place_by_rating, container, false)
        flipper = rootView.findViewById(R.id.flipper)

        toolbar = rootView.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.main_menu)
        toolbar?.title = arguments?.getString(TITLE)
        // Tapping the toolbar scrolls the list back to its first item.
        toolbar?.setOnClickListener {
            placesList.smoothScrollToPosition(0)
        }

        swipeToRefresh = rootView.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // Pull-to-refresh reloads with the same params; the spinner is turned off again in
        // onSucceeded or onFailed.
        swipeToRefresh.setOnRefreshListener { placeListController.getPlacesListByRating(expandableParams) }

        errorMessage = rootView.findViewById(R.id.error_text)
        retryButton = rootView.findViewById(R.id.retry_button)
        retryButton.setOnClickListener {
            placeListController.getPlacesListByRating(expandableParams)
        }

        placesList = rootView.findViewById(R.id.places_by_rating)
        placesList.layoutManager = LinearLayoutManager(context)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered before any request is made so the controller's callbacks reach this fragment;
        // onDestroy unregisters it.
        placeListController.registerListener(this)

        // A null result means nothing has been loaded yet, so a request starts; otherwise the
        // stored response is replayed through the same callbacks: onSucceeded for a
        // PlacesListResponse, onFailed for an ErrorResponse, and nothing for any other type.
        if (null == placeListController.result) {
            expandableParams = arguments?.getString(ARGUMENTS) ?: ""
            placeListController.getPlacesListByRating(expandableParams)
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

        // Repeats the rating request with the params kept since onActivityCreated.
        placeListController.getPlacesListByRating(expandableParams)
    }

    override fun onDestroy() {
        super.onDestroy()

        placeListController.unregisteredListener(this)
    }


    companion object {
        private const val TITLE = "title"
        private const val ARGUMENTS = "expendable_params"

        @JvmStatic
        fun newInstance(title: String, args: String = "") = PlacesListByRatingFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(ARGUMENTS, args)
            }
        }
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // Each callback returns at once when the fragment is not added, so the views are not
        // touched outside that state.
        if (!isAdded) return

        // If the list is already showing it stays visible during a reload; otherwise child 0 is
        // shown.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) return

        // A new adapter is built on every success from the controller's current result, in a
        // vertical list layout.
        placesList.adapter = PlacesAdapter(
            placeListController.result,
            context,
            SectionViewType.ListVertical,
            SectionType.PlacesList,
            object : OnPlaceItemClickListener {
                override fun onClick(place: Place) {
                    // A tap logs the place name under the title, again only for a non-empty title,
                    // then opens PlaceDetailsActivity with the place id as the place_id extra.
                    val title = arguments?.getString(TITLE)
                    if (!title.isNullOrEmpty()) {
                        Analytics.trackEvent(
                            "Список заведений",
                            mapOf(title to mapOf("Переход к заведению" to place.name))
                        )
                    }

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

        flipper.displayedChild = 1
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) return

        swipeToRefresh.isRefreshing = false
        // An error replaces the view only when the list is not showing; if items are already
        // displayed they stay and the error text is left unchanged.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2

            errorMessage.text = controller.errorMessage
        }
    }
}
