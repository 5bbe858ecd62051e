/*
 * Loads and shows a dish's reviews as a paged list under a header with the dish's name, price,
 * rating, image and a horizontal photo strip, plus a spinner that picks the sort order. The
 * fragment registers itself as the listener of its DishReviewsController and reacts to its
 * onStarted, onSucceeded and onFailed callbacks. reviewsLoadedCount is the offset sent with each
 * page request. It is reset to zero, with the adapter cleared, before every first-page load, and
 * it grows by each page's size on success. The ViewFlipper switches between child 0 during an
 * initial load, child 1 for the content and child 2 for the full-screen error.
 */
package com.mivario.eda.reviews.dishes

import android.content.Context
import android.content.Intent
import android.graphics.Paint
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
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.main.GlideApp
import com.mivario.eda.reviews.dishes.adapters.DishReviewsAdapter
import com.mivario.eda.reviews.dishes.controllers.DishReviewsController

class DishReviewsFragment : BaseFragment(), DataLoadListener {

    private var dishId: String? = null
    /**
     * One controller per fragment instance; it only reports back after onActivityCreated registers
     * this fragment, and onDestroy unregisters it.
     */
    private var dishReviewsController: DishReviewsController =
        DishReviewsController()
    private lateinit var reviewCardList: RecyclerView
    private lateinit var dishName: TextView
    private lateinit var dishPrice: TextView
    private lateinit var dishOldPrice: TextView
    private lateinit var dishRating: TextView
    private lateinit var ratingLayout: LinearLayout
    private lateinit var dishImage: ImageView

    private lateinit var dishReviewsAdapter: DishReviewsAdapter

    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var sortTypeSpinner: Spinner

    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    /**
     * Paging offset. After pages of 10 and 10 it is 20, so the next scroll-triggered request asks
     * from offset 20; paging stops once it reaches the controller's result.total.
     */
    private var reviewsLoadedCount: Int = 0

    private lateinit var flipper: ViewFlipper

    /**
     * curSortType is what the next request uses; lastSortType is the order the list currently
     * holds, and a spinner selection reloads only when the two differ.
     */
    private var curSortType: String = TYPE_NEW
    private var lastSortType: String = TYPE_NEW

    /**
     * Stays at its initial value until the first successful load fills it, so sharing before then
     * sends no dish text.
     */
    private var sharingString: String = ""

    private lateinit var photoBarLayout: LinearLayout
    private lateinit var reviewImagesRV: RecyclerView
    private var imagesBarAdapter: ImagePhotoBarAdapter? = null

    companion object {
        private const val DISH_ID = "dish_id"
        private const val TYPE_NEW = "new"
        private const val TYPE_HELPFUL = "helpful"
        private const val TYPE_MY = "my"

        /**
         * The id travels in the arguments Bundle so that it is available again when the system
         * recreates the fragment.
         */
        @JvmStatic
        fun newInstance(dishId: String): DishReviewsFragment {
            return DishReviewsFragment().apply {
                val bundle = Bundle()
                bundle.putString(DISH_ID, dishId)
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.trackEvent(
            "Отзывы о блюде",
            mapOf("Просмотр" to "")
        )

        // May be null if the argument is absent; it is then passed as-is to the controller and
        // replaced by "0" for the photo strip.
        dishId = arguments?.getString(DISH_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_dish_reviews,
            container, false
        )

        flipper = view.findViewById(R.id.flipper)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.title = "Отзывы"

        toolbar?.inflateMenu(R.menu.menu_with_sharing)
        // The listener returns true for every menu item, so all clicks are consumed, not only
        // share.
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.share) {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(Intent.EXTRA_TEXT, sharingString)
                share.type = "text/plain"
                startActivity(Intent.createChooser(share, "Поделиться"))
            }
            true
        }

        // Tapping the toolbar scrolls the review list back to the top.
        toolbar?.setOnClickListener {
            reviewCardList.smoothScrollToPosition(0)
        }

        swipeToRefresh = view.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(
            R.color.orange,
            R.color.orange_dark
        )
        // A refresh drops the loaded reviews and requests the first page again. When offline, the
        // spinner is stopped here because no request will be started to stop it in onSucceeded or
        // onFailed.
        swipeToRefresh.setOnRefreshListener {
            if (isNetworkAvailable(requireContext())) {
                dishReviewsAdapter.items.clear()
                dishReviewsAdapter.notifyDataSetChanged()

                reviewsLoadedCount = 0
                dishReviewsController.getDishReviews(
                    dishId,
                    curSortType
                )
            } else {
                swipeToRefresh.isRefreshing = false
                Toast.makeText(
                    context,
                    "Отсутствует интернет-соединение.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        dishName = view.findViewById(R.id.dish_name)
        dishPrice = view.findViewById(R.id.dish_price)
        dishOldPrice = view.findViewById(R.id.dish_old_price)
        dishRating = view.findViewById(R.id.dish_rating)
        ratingLayout = view.findViewById(R.id.rating_layout)
        dishImage = view.findViewById(R.id.dish_image)
        photoBarLayout = view.findViewById(R.id.photo_bar)

        reviewImagesRV = view.findViewById(R.id.review_images)
        // Horizontal list used for the review photo strip.
        reviewImagesRV.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)

        sortTypeSpinner = view.findViewById(R.id.sort_type_spinner)
        sortTypeSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                pos: Int,
                id: Long
            ) {
                Analytics.trackEvent(
                    "Отзывы о блюде",
                    mapOf("Выбор сортировки" to sortTypeSpinner.selectedItem.toString())
                )

                // Positions follow the spinner entries; any position other than 0 to 2 leaves
                // curSortType unchanged.
                when (pos) {
                    0 -> curSortType = TYPE_NEW
                    1 -> curSortType = TYPE_HELPFUL
                    2 -> curSortType = TYPE_MY
                }

                // When offline, curSortType is still updated but lastSortType is not, so a later
                // refresh uses the new order and a later reselection still counts as a change.
                if (isNetworkAvailable(requireContext())) {
                    // Skips a reload when the selection matches the loaded order, for example the
                    // spinner's initial callback at position 0 while both values are TYPE_NEW.
                    if (curSortType != lastSortType) {
                        lastSortType = curSortType
                        dishReviewsAdapter.items.clear()
                        dishReviewsAdapter.notifyDataSetChanged()

                        reviewsLoadedCount = 0
                        dishReviewsController.getDishReviews(
                            dishId,
                            curSortType
                        )
                    }
                } else {
                    Toast.makeText(
                        context,
                        "Отсутствует интернет-соединение.",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        reviewCardList = view.findViewById(R.id.dish_reviews)
        reviewCardList.layoutManager = LinearLayoutManager(context)
        reviewCardList.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)

                // The non-null assertions hold because a LinearLayoutManager is set on this list
                // just above.
                val visibleItemCount: Int =
                    recyclerView.layoutManager?.childCount!!
                val totalItemCount: Int =
                    recyclerView.layoutManager?.itemCount!!
                val pastVisibleItem: Int =
                    (recyclerView.layoutManager as LinearLayoutManager)
                        .findFirstVisibleItemPosition()

                // Load the next page once the end of the list is reached
                if (!dishReviewsController.isWorking &&
                    visibleItemCount + pastVisibleItem >= totalItemCount
                ) {
                    // A footer error blocks automatic paging until its try-again button is used.
                    // The load footer is added before the request so it shows while the page is
                    // fetched.
                    if (!dishReviewsAdapter.hasFooterError() &&
                        reviewsLoadedCount <
                        dishReviewsController.result.total
                    ) {
                        dishReviewsAdapter.addFooterLoad()
                        dishReviewsController.getDishReviews(
                            dishId,
                            curSortType,
                            reviewsLoadedCount
                        )
                    }
                }
            }
        })
        dishReviewsAdapter =
            DishReviewsAdapter(context, 0)
        // Retries the failed page at the current offset, so no loaded reviews are requested twice.
        dishReviewsAdapter.setOnTryAgainListener(object : BaseAdapter.OnTryAgainButtonListener {
            override fun onTryAgain() {
                dishReviewsController.getDishReviews(
                    dishId,
                    curSortType,
                    reviewsLoadedCount
                )
            }
        })
        reviewCardList.adapter = dishReviewsAdapter

        errorMessage = view.findViewById(R.id.error_text)
        retryButton = view.findViewById(R.id.retry_button)
        // Reads the id straight from the arguments and sends no offset, so it requests the first
        // page with the current sort order.
        retryButton.setOnClickListener {
            dishReviewsController.getDishReviews(
                arguments?.getString(DISH_ID),
                curSortType
            )
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registering before the first request ensures its onStarted callback reaches this
        // fragment.
        dishReviewsController.registerListener(this)

        // A view made again (back from the back stack) starts with an empty list.
        reviewsLoadedCount = 0
        dishReviewsController.getDishReviews(
            dishId,
            curSortType
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removal happens in onDestroy, not when the view is destroyed, so callbacks can arrive
        // while no view exists; each callback checks isAdded first.
        dishReviewsController.unregisteredListener(this)
    }

    /**
     * Returns true only if the active network reports Wi-Fi, cellular, Ethernet or Bluetooth
     * transport. A missing active network, missing capabilities or any other transport counts as
     * offline.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val actNw =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    }

    /**
     * Clears any footer error row before a new request. It switches to child 0 only while the
     * content child is not showing, so later page loads keep the list visible.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (!isAdded) {
            return
        }

        dishReviewsAdapter.removeFooterError()

        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    /**
     * The header is rewritten from each page's result, not only the first.
     */
    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) {
            return
        }

        val result = dishReviewsController.result
        // Counts this page before the list is updated, so the next scroll check already sees the
        // new offset.
        reviewsLoadedCount += result.reviews.size

        dishName.text = result.dish.name
        // Example: with discountedPrice 250 and price 300, the price shows "250 ₽" and the
        // struck-through old price shows "300 ₽". At 0 or below, only the regular price is shown.
        if (result.dish.discountedPrice > 0) {
            dishOldPrice.visibility = View.VISIBLE
            dishPrice.text = result.dish.discountedPrice.toString() + " \u20BD"
            dishOldPrice.text = result.dish.price.toString() + " \u20BD"
            dishOldPrice.paintFlags = dishOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            dishOldPrice.visibility = View.GONE
            dishPrice.text = result.dish.price.toString() + " \u20BD"
        }
        dishReviewsAdapter.total = result.total
        dishReviewsAdapter.notifyDataSetChanged()
        GlideApp
            .with(requireContext())
            .load(result.dish.imageUrl)
            .into(dishImage)
        // The listener is replaced on every success and opens the details screen with the dish id
        // from this result.
        dishImage.setOnClickListener {
            startActivity(
                Intent(context, DishDetailsActivity::class.java)
                    .putExtra(
                        DISH_ID,
                        result.dish.id
                    )
            )
        }
        sharingString = result.dish.sharing.text + "\n" + result.dish.sharing.url
        // The rating is compared as text, so only exactly "0.0" hides it; INVISIBLE keeps the
        // layout's space.
        if (!(result.dish.rating == "0.0")) {
            dishRating.text = result.dish.rating
            ratingLayout.visibility = View.VISIBLE
        } else {
            ratingLayout.visibility = View.INVISIBLE
        }

        // The load footer is removed before the range is notified, so the range starts right after
        // the reviews already shown. For example, 10 existing reviews plus 10 new ones and no
        // extra rows give itemCount 20, so the insert starts at 10.
        dishReviewsAdapter.items.addAll(result.reviews)
        dishReviewsAdapter.removeFooterLoad()
        dishReviewsAdapter.notifyItemRangeInserted(
            dishReviewsAdapter.itemCount -
                    result.reviews.size, result.reviews.size
        )

        // The photo strip adapter is created once per view; later successes only refresh it.
        if (reviewImagesRV.adapter == null) {
            imagesBarAdapter = ImagePhotoBarAdapter(
                requireContext(),
                photoBarLayout,
                GalleryPagesUpdatableFragment.ImagesControllerType.DISH,
                dishId ?: "0"
            )
            reviewImagesRV.adapter = imagesBarAdapter
        }
        imagesBarAdapter?.refreshPhotoBar(requireContext())

        swipeToRefresh.isRefreshing = false

        flipper.displayedChild = 1
    }

    /**
     * Failure during an initial load or with no reviews shows the full-screen error with the
     * controller's message. Otherwise the loaded reviews stay and a footer error row with a
     * try-again button is added.
     */
    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) {
            return
        }

        swipeToRefresh.isRefreshing = false
        if (flipper.displayedChild != 1 ||
            dishReviewsAdapter.items.size == 0
        ) {
            flipper.displayedChild = 2
            errorMessage.text = controller.errorMessage
        } else {
            dishReviewsAdapter.addFooterError()
        }
    }
}
