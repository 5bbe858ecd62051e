/*
 * Shows a paged list of reviews for one place, with a header (name, type, city, rating, image), a
 * horizontal photo bar, a sort spinner and a share menu. Every load goes through
 * PlaceReviewController, which reports back through the DataLoadListener callbacks onStarted,
 * onSucceeded and onFailed. onSucceeded appends each page to PlaceReviewsAdapter and refreshes the
 * header, and reviewsLoadedCount is the offset for the next page. The listener must be registered
 * before the first request in onActivityCreated, and it is removed in onDestroy. The flipper shows
 * child 0 while loading, child 1 once a page has arrived and child 2 with the controller's error
 * message.
 */
package com.mivario.eda.reviews.places

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.common.gallery.GalleryPagesUpdatableFragment
import com.mivario.eda.common.gallery.adapters.ImagePhotoBarAdapter
import com.mivario.eda.main.GlideApp
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.reviews.places.adapters.PlaceReviewsAdapter
import com.mivario.eda.reviews.places.controllers.PlaceReviewController

import kotlin.jvm.JvmStatic

class PlaceReviewsFragment : BaseFragment(), DataLoadListener {

    private lateinit var flipper: ViewFlipper
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    private lateinit var swipeToRefresh: SwipeRefreshLayout

    private lateinit var placeReviewsAdapter: PlaceReviewsAdapter

    /**
     * Stays null until the first successful load creates it, which is why it is nullable while the
     * other views are lateinit.
     */
    private var imagesBarAdapter: ImagePhotoBarAdapter? = null
    private lateinit var reviewCardList: RecyclerView
    private lateinit var reviewImagesRV: RecyclerView
    private lateinit var photoBarLayout: LinearLayout

    private lateinit var placeName: TextView
    private lateinit var placeType: TextView
    private lateinit var placeCity: TextView
    private lateinit var placeRating: TextView
    private lateinit var placeImage: ImageView

    private lateinit var sortTypeSpinner: Spinner


    /**
     * The fragment holds one controller, and the result of its most recent request is read in
     * onSucceeded and in the scroll listener.
     */
    private val placeReviewsController = PlaceReviewController()

    private var placeId: String? = null
    /**
     * Number of reviews appended since the list was last cleared, passed to the controller as the
     * offset of the next page.
     */
    private var reviewsLoadedCount = 0

    /**
     * The sort type used for every request; it starts as "helpful" and may be replaced from the
     * "sort_type" argument.
     */
    private var curSortType = TYPE_HELPFUL
    /**
     * The sort type of the current list. The spinner reloads only when the selection differs from
     * it, so selecting the same type again does not clear the list.
     */
    private var lastSortType = TYPE_HELPFUL

    /**
     * Filled from the place's sharing text and URL in onSucceeded, and sent as the share intent's
     * text.
     */
    private var sharingString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Отзывы о заведении", mapOf("Просмотр" to ""))
        // Both values come from the arguments Bundle built by newInstance. A missing "sort_type"
        // leaves the default "helpful".
        placeId = arguments?.getString("place_id")
        arguments?.getString("sort_type")?.let {
            curSortType = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_place_reviews, container, false)

        toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = "Отзывы"
        toolbar?.inflateMenu(R.menu.menu_with_sharing)
        // The lambda returns true for every item, so every menu click counts as handled, but only
        // the share item does anything.
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.share) {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, sharingString)
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, "Поделиться")
                startActivity(shareIntent)
            }
            true
        }

        // A tap on the toolbar scrolls the review list back to the first item.
        toolbar?.setOnClickListener {
            reviewCardList.smoothScrollToPosition(0)
        }

        swipeToRefresh = rootView.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        // When online, a pull to refresh empties the adapter and resets the offset before asking
        // for the first page, so the new pages are not appended to the old ones. When offline, the
        // refresh indicator is stopped right away and a toast is shown.
        swipeToRefresh.setOnRefreshListener {
            val isNetworkAvailable = isNetworkAvailable(requireContext())
            if (isNetworkAvailable) {
                placeReviewsAdapter.items.clear()
                placeReviewsAdapter.notifyDataSetChanged()
                reviewsLoadedCount = 0
                placeReviewsController.getPlaceReviews(placeId, curSortType)
            } else {
                swipeToRefresh.isRefreshing = false
                Toast.makeText(context,
                        "Отсутствует интернет-соединение.",
                        Toast.LENGTH_SHORT).show()
            }

        }

        sortTypeSpinner = rootView.findViewById(R.id.sort_type_spinner)
        // Spinner position 0 maps to "new", 1 to "helpful" and 2 to "my". A request is made only
        // when the network is up and the chosen type differs from lastSortType.
        sortTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                Analytics.trackEvent("Отзывы о заведении", mapOf("Выбор сортировки" to sortTypeSpinner.selectedItem.toString()))
                when (position) {
                    0 -> curSortType = TYPE_NEW
                    1 -> curSortType = TYPE_HELPFUL
                    2 -> curSortType = TYPE_MY
                }
                val isNetworkAvailable = isNetworkAvailable(requireContext())
                if (isNetworkAvailable) {
                    if (curSortType != lastSortType) {
                        lastSortType = curSortType
                        placeReviewsAdapter.items.clear()
                        placeReviewsAdapter.notifyDataSetChanged()
                        reviewsLoadedCount = 0
                        placeReviewsController.getPlaceReviews(placeId, curSortType)
                    }
                } else {
                    Toast.makeText(context,
                            "Отсутствует интернет-соединение.",
                            Toast.LENGTH_SHORT).show()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Sets the spinner to match the starting sort type. A value that is not one of the three
        // types leaves the spinner's selection unchanged.
        if (curSortType.isNotEmpty()) {
            when (curSortType) {
                TYPE_NEW -> sortTypeSpinner.setSelection(0)
                TYPE_HELPFUL -> sortTypeSpinner.setSelection(1)
                TYPE_MY -> sortTypeSpinner.setSelection(2)
            }
        } else {
            sortTypeSpinner.setSelection(1)
        }

        flipper = rootView.findViewById(R.id.flipper)

        errorMessage = rootView.findViewById(R.id.error_text)

        retryButton = rootView.findViewById(R.id.retry_button)
        // Retries from the full error page. It reads place_id from the arguments again and
        // requests with no offset, which is the first page.
        retryButton.setOnClickListener {
            val id = arguments?.getString("place_id")
            placeReviewsController.getPlaceReviews(id, curSortType)
        }

        reviewCardList = rootView.findViewById(R.id.place_reviews)
        reviewCardList.layoutManager = LinearLayoutManager(context)

        // Requests the next page when the last visible row reaches the end of the list. For
        // example, with 5 rows on screen, the first at position 35 and 40 items in total, 5 + 35
        // >= 40 triggers a load. No load starts while a request is running or while the error
        // footer is shown.
        reviewCardList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = recyclerView.layoutManager!!.childCount
                val totalItemCount = recyclerView.layoutManager!!.itemCount
                val pastVisibleItems = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                if (!placeReviewsController.isWorking) {
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        if (!placeReviewsAdapter.hasFooterError()) {
                            // Paging stops once the running count reaches the total reported by
                            // the last result. For example, with 40 loaded and a total of 40,
                            // nothing more is requested. This assumes the controller already
                            // holds a result, which the first load provides.
                            if (reviewsLoadedCount < placeReviewsController.result.total) {
                                placeReviewsAdapter.addFooterLoad()
                                placeReviewsController.getPlaceReviews(placeId, curSortType, reviewsLoadedCount)
                            }
                        }
                    }
                }
            }
        })

        // The adapter must exist before the first callback arrives, because onStarted and
        // onSucceeded use it without a null check.
        placeReviewsAdapter = PlaceReviewsAdapter(context, 0)
        // The retry button in the error footer asks for the same page again, using the current
        // offset.
        placeReviewsAdapter.setOnTryAgainListener(object : BaseAdapter.OnTryAgainButtonListener {
            override fun onTryAgain() {
                placeReviewsController.getPlaceReviews(placeId, curSortType, reviewsLoadedCount)
            }
        })
        reviewCardList.adapter = placeReviewsAdapter

        placeName = rootView.findViewById(R.id.place_name)
        placeType = rootView.findViewById(R.id.place_type)
        placeCity = rootView.findViewById(R.id.place_city)
        placeRating = rootView.findViewById(R.id.place_rating)

        placeImage = rootView.findViewById(R.id.place_image)

        reviewImagesRV = rootView.findViewById(R.id.review_images)
        reviewImagesRV.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        photoBarLayout = rootView.findViewById(R.id.photo_bar)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered here, before the first request on the next line, so that request's callbacks
        // reach this fragment.
        placeReviewsController.registerListener(this)
        // A view made again (back from the back stack) starts with an empty list.
        reviewsLoadedCount = 0
        placeReviewsController.getPlaceReviews(placeId, curSortType)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed only in onDestroy, so callbacks can still arrive while the fragment has no view.
        // Each callback returns early when isAdded is false.
        placeReviewsController.unregisteredListener(this)
    }

    /**
     * Returns true only if the active network has a Wi-Fi, cellular, Ethernet or Bluetooth
     * transport. It returns false when there is no active network or its capabilities are null. It
     * does not check whether the network actually reaches the internet.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivityNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityNetwork)
                ?: return false

        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
    }

    /**
     * Clears any error footer before the new request. If the list is already on screen (paging or
     * refresh), it stays visible and the full-screen loading page is not shown.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (!isAdded)
            return

        placeReviewsAdapter.removeFooterError()
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded)
            return

        val result = placeReviewsController.result
        // The count grows on every successful page and is reset to 0 wherever the list starts
        // empty, so it always matches the number of reviews in the adapter.
        reviewsLoadedCount += result.reviews.size
        // The header fields, image, click target and sharing text are rewritten on every page, so
        // each one reflects the latest result.
        placeReviewsAdapter.total = result.total
        placeReviewsAdapter.notifyDataSetChanged()

        placeName.text = result.place.name

        GlideApp.with(requireContext()).load(result.place.imageUrl).into(placeImage)

        // The listener captures this result, so a tap opens the place from the most recent
        // successful load.
        placeImage.setOnClickListener {
            Analytics.trackEvent("Отзывы о заведении", mapOf("Переход к заведению" to ""))
            startActivity(Intent(context, PlaceDetailsActivity::class.java)
                    .putExtra("place_id", result.place.id.toString()))
        }

        sharingString = result.place.sharing.text + "\n" + result.place.sharing.url

        // When the type is null or empty, its view is hidden.
        if (result.place.type.isNullOrEmpty()) {
            placeType.visibility = View.GONE
        } else {
            placeType.text = result.place.type
        }
        placeCity.text = result.place.city
        placeRating.text = result.place.rating

        // New reviews are added to the items, then the loading footer is removed, then the
        // inserted range is reported. For example, if itemCount is 40 after the footer is removed
        // and 20 reviews arrived, positions 20 to 39 are reported as inserted.
        placeReviewsAdapter.items.addAll(result.reviews)
        placeReviewsAdapter.removeFooterLoad()
        placeReviewsAdapter.notifyItemRangeInserted(
            placeReviewsAdapter.itemCount - result.reviews.size,
            result.reviews.size
        )

        // The photo bar adapter is created only once for each view hierarchy. "0" is passed when
        // placeId is null. The bar is refreshed after every successful load.
        if (reviewImagesRV.adapter == null) {
            imagesBarAdapter = ImagePhotoBarAdapter(
                    requireContext(),
                    photoBarLayout,
                    GalleryPagesUpdatableFragment.ImagesControllerType.PLACE,
                    placeId ?: "0"
            )
            reviewImagesRV.adapter = imagesBarAdapter
        }
        imagesBarAdapter?.refreshPhotoBar(requireContext())

        // Shows the content page and ends any pull-to-refresh.
        flipper.displayedChild = 1
        swipeToRefresh.isRefreshing = false
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded)
            return

        swipeToRefresh.isRefreshing = false
        // If reviews are already on screen, a failure adds an error footer at the bottom and keeps
        // the loaded reviews. Otherwise the full error page shows the controller's message.
        if (flipper.displayedChild == 1) {
            if (placeReviewsAdapter.items.size != 0) {
                placeReviewsAdapter.addFooterError()
                return
            }
        }
        flipper.displayedChild = 2
        errorMessage.text = controller.errorMessage
    }

    companion object {
        /**
         * These strings are sent to the controller as the sort parameter and are also the accepted
         * values of the "sort_type" argument.
         */
        private const val TYPE_NEW = "new"
        private const val TYPE_HELPFUL = "helpful"
        private const val TYPE_MY = "my"

        @JvmStatic
        fun newInstance(placeId: String?, sortType: String? = "helpful"): PlaceReviewsFragment {
            return PlaceReviewsFragment().apply {
                arguments = Bundle().apply {
                    putString("place_id", placeId)
                    putString("sort_type", if(sortType.isNullOrEmpty()) "helpful" else sortType)
                }
            }
        }
    }
}
