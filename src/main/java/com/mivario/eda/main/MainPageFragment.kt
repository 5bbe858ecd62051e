/*
 * Shows the main page: a list of dish, place and cuisine sections loaded by a MainPageController,
 * inside a ViewFlipper that switches between a wait screen, an error screen with a retry button,
 * and the content. The fragment registers as the controller's DataLoadListener in
 * onActivityCreated and unregisters in onDestroy; the controller then calls onStarted, onSucceeded
 * or onFailed, and each of these does nothing unless the fragment is added. Content is requested
 * again on swipe, retry, refresh(), a city chosen from the city label or the first-launch dialog,
 * and when the fragment becomes visible with a changed city or the shared isNeedRefresh flag set.
 * Item clicks log an analytics event and open dish or place details, or a places list for a
 * cuisine.
 */
package com.mivario.eda.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.cuisines.models.Cuisine
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.geoposition.CityDialogFragment
import com.mivario.eda.geoposition.models.City
import com.mivario.eda.main.adapters.MainPageAdapter
import com.mivario.eda.main.controllers.MainPageController
import com.mivario.eda.main.controllers.responses.MainPageResponse
import com.mivario.eda.main.models.CuisinesSection
import com.mivario.eda.main.models.DishesSection
import com.mivario.eda.main.models.PlacesSection
import com.mivario.eda.main.models.Section
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesListFragment
import com.mivario.eda.place.models.Place

import java.util.Date

class MainPageFragment : BaseFragment(), DataLoadListener {
    private val mainPageController: MainPageController = MainPageController()
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var sectionsList: RecyclerView
    private lateinit var retryButton: Button
    private lateinit var cityName: TextView
    private lateinit var flipper: ViewFlipper
    private lateinit var errorMessage: TextView
    /**
     * City name from the last successful load. It stays null until then, so onHiddenChanged skips
     * the city comparison before any content has arrived.
     */
    private var lastCityName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged once per fragment creation, not on each return to the page.
        Analytics.trackEvent(
            EVENT_CATEGORY_MAIN, mapOf(
                ACTION_PAGE_VIEW to EMPTY_LABEL
            )
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering before any request ensures the controller's callbacks reach this fragment.
        mainPageController.registerListener(this)
        // If the controller already holds a result, for example when the view is rebuilt on the
        // same fragment instance, that result is replayed through onFailed or onSucceeded instead
        // of being loaded again.
        if (mainPageController.result == null) {
            mainPageController.getContent()
        } else {
            if (mainPageController.resultResponse is ErrorResponse) {
                onFailed(mainPageController)
            } else if (mainPageController.resultResponse is MainPageResponse) {
                onSucceeded(mainPageController)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        chooseCityFirstTime()
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).bottomNavigationView.visibility = View.VISIBLE
        refreshWithTimer(Date().time)
        // The adapter is null until the first successful load, so rebinding is skipped before
        // then.
        sectionsList.adapter?.notifyDataSetChanged()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Kotlin parses this as (!hidden && isResumed) || isNeedRefresh. A pending isNeedRefresh
        // therefore triggers a reload even while the fragment is being hidden.
        if (!hidden && isResumed || isNeedRefresh) {
            if (::cityName.isInitialized) {
                cityName.text = EdaApp.getSavedCity().name
            }
            // Example: lastCityName is "A" and the saved city is now "B", so content is reloaded.
            // The flag is cleared once the request is made, so one set flag causes one reload.
            if ((lastCityName != null && lastCityName != EdaApp.getSavedCity().name) || isNeedRefresh) {
                mainPageController.getContent()
                isNeedRefresh = false
            }
            sectionsList.adapter?.notifyDataSetChanged()
        }
    }

    override fun refresh() {
        super.refresh()
        mainPageController.getContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        mainPageController.unregisteredListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_main_page, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.title = getString(R.string.app_name)
        toolbar?.inflateMenu(R.menu.main_menu)
        // Tapping the toolbar scrolls the section list back to the top.
        toolbar?.setOnClickListener {
            sectionsList.smoothScrollToPosition(0)
        }
        isUpButtonVisible = false
        flipper = view.findViewById(R.id.flipper)
        swipeToRefresh = view.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // The spinner started by the gesture is stopped in onSucceeded or onFailed.
        swipeToRefresh.setOnRefreshListener {
            mainPageController.getContent()
        }
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        retryButton.setOnClickListener {
            mainPageController.getContent()
        }
        cityName = view.findViewById(R.id.city_name)
        cityName.setOnClickListener {
            // The city is saved and written to BaseController.city before getContent, so the new
            // request uses the new city's key.
            val dialog = CityDialogFragment.newInstance(object : CityDialogFragment.OnCitySelectedListener {
                override fun onCitySelected(city: City) {
                    Analytics.trackEvent(
                        EVENT_CATEGORY_MAIN, mapOf(
                            "Выбор города" to city.name
                        )
                    )
                    EdaApp.saveCity(city)
                    BaseController.city = city.key
                    // With the wait screen shown instead of content, a failure of this load shows
                    // the error screen rather than a toast.
                    flipper.displayedChild = PLEASE_WAIT_LAYOUT
                    cityName.text = city.name
                    mainPageController.getContent()
                }
            })
            dialog.show(childFragmentManager, CITY_SELECT_DIALOG_TAG)
        }
        sectionsList = view.findViewById(R.id.sections_list)
        sectionsList.layoutManager = LinearLayoutManager(context)
        sectionsList.setHasFixedSize(true)
        // Keeps up to 20 off-screen section rows built, so they are not re-inflated when scrolled
        // back into view.
        sectionsList.setItemViewCacheSize(20)
        return view
    }

    // On the very first launch the user is asked to pick a city
    private fun chooseCityFirstTime() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (prefs.getBoolean("isFirstLaunch", true)) {
            val listener = object : CityDialogFragment.OnCitySelectedListener {
                override fun onCitySelected(city: City) {
                    EdaApp.saveCity(city)
                    BaseController.city = city.key
                    mainPageController.getContent()
                    // The flag is cleared only after a city is actually chosen. If the dialog is
                    // dismissed without a choice, the user is asked again on the next onStart.
                    prefs.edit().putBoolean("isFirstLaunch", false).apply()
                }
            }
            // A dialog still open (back from the background, or restored after a recreation) gets
            // the listener instead of a second dialog on top of it.
            val shown = childFragmentManager.findFragmentByTag(CITY_SELECT_DIALOG_TAG) as CityDialogFragment?
            shown?.setOnCitySelectedListener(listener)
                ?: CityDialogFragment.newInstance(listener).show(childFragmentManager, CITY_SELECT_DIALOG_TAG)
        }
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // During a reload, content that is already shown stays visible. The wait screen
            // appears only while no content has been displayed yet.
            if (flipper.displayedChild != CONTENT_LAYOUT)
                flipper.displayedChild = PLEASE_WAIT_LAYOUT
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // A new adapter is built on each success. The controller's result must be an ArrayList
            // of sections, or the cast throws.
            val adapter = MainPageAdapter(mainPageController.result as ArrayList<Section<*>>, context, this)
            adapter.itemsClickListener = (object : MainPageAdapter.OnItemsClickListener {
                override fun onDishItemClick(dishItem: Dish, section: DishesSection) {
                    Analytics.trackEvent(
                        EVENT_CATEGORY_MAIN, mapOf(
                            section.title to mapOf(
                                "Переход к блюду" to mapOf(
                                    dishItem.placeName to dishItem.name
                                )
                            )
                        )
                    )
                    // Only the dish id is passed. DishDetailsActivity reads it under the "dish_id"
                    // key.
                    startActivity(
                        Intent(context, DishDetailsActivity::class.java)
                            .putExtra("dish_id", dishItem.id)
                    )
                }

                override fun onPlaceItemClick(placeItem: Place, section: PlacesSection) {
                    Analytics.trackEvent(
                        EVENT_CATEGORY_MAIN, mapOf(
                            section.title to mapOf(
                                "Переход к заведению" to placeItem.name
                            )
                        )
                    )
                    // Only the place id is passed, under the "place_id" key.
                    startActivity(
                        Intent(context, PlaceDetailsActivity::class.java)
                            .putExtra("place_id", placeItem.id)
                    )
                }

                override fun onCuisineItemClick(cuisineItem: Cuisine, section: CuisinesSection) {
                    Analytics.trackEvent(
                        EVENT_CATEGORY_MAIN, mapOf(
                            section.title to mapOf(
                                "Переход к кухне" to cuisineItem.name
                            )
                        )
                    )
                    // Replaces the whole content frame through the root fragment manager. Adding
                    // the transaction to the back stack lets Back return to this page.
                    rootFragmentManager.beginTransaction()
                        .replace(R.id.content_frame, PlacesListFragment.newInstance(
                            cuisineItem.id, cuisineItem.name, SectionViewType.ListGrid
                        ))
                        .addToBackStack(null)
                        .commit()
                }
            })
            // Recorded so that onHiddenChanged can detect a city change made elsewhere.
            lastCityName = EdaApp.getSavedCity().name
            cityName.text = lastCityName
            sectionsList.adapter = adapter
            swipeToRefresh.isRefreshing = false
            flipper.displayedChild = CONTENT_LAYOUT
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            swipeToRefresh.isRefreshing = false
            // Before any content is shown, the failure replaces the screen with the error layout
            // and its retry button. Once content is shown, the old content stays and only a toast
            // reports the error.
            if (flipper.displayedChild != CONTENT_LAYOUT) {
                flipper.displayedChild = ERROR_LAYOUT
                errorMessage.text = controller.errorMessage
            } else {
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        private const val EVENT_CATEGORY_MAIN = "Главная"
        private const val ACTION_PAGE_VIEW = "Просмотр"
        private const val EMPTY_LABEL = ""
        private const val CITY_SELECT_DIALOG_TAG = "city_dialog"

        /**
         * A companion property, so it is shared by every instance of this fragment. It is cleared
         * only in onHiddenChanged, after a reload has been requested.
         */
        var isNeedRefresh = false
    }
}
