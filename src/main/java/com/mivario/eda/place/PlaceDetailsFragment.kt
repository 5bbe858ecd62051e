/*
 * Shows one place's details screen and its dish menu. A PlaceDetailsController loads the place;
 * its result fills the header (name, payment methods, schedule, rating, minimum order, logo) and a
 * cuisine spinner. Picking a cuisine makes a CategoryListController load dish categories, which
 * become tabs over a ViewPager2 with one DishListFragment per category. Both controllers report
 * back to this fragment as its DataLoadListener, and the callbacks branch on the controller's
 * type. A ViewFlipper switches between the child shown while loading (0), the details (1), the
 * error (2) and the hidden-place layout (3). The place id, a preselected cuisine and a show-info
 * flag come in as arguments, and the chosen cuisine is also kept in the saved state.
 */
package com.mivario.eda.place

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.dish.DishListFragment
import com.mivario.eda.main.GlideApp
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.place.controllers.CategoryListController
import com.mivario.eda.place.controllers.PlaceDetailsController
import com.mivario.eda.place.controllers.PlaceFavoritesController
import com.mivario.eda.place.controllers.responses.PlaceDetailsResponse
import com.mivario.eda.place.models.DishCategory
import com.mivario.eda.place.models.PlaceDetails
import com.mivario.eda.reviews.places.PlaceReviewsActivity

import java.util.ArrayList
import java.util.Date

class PlaceDetailsFragment : BaseFragment(), DataLoadListener {
    /**
     * Set from the arguments in onCreate and passed to every details request, dialog and the
     * reviews screen.
     */
    private var placeId: String = ""
    /**
     * Read whenever a DishListFragment query is built, so a change only affects pages created
     * afterwards. It starts from the arguments, is overwritten by the saved state and is updated
     * on each spinner selection.
     */
    var cuisineId: String? = ""
    /**
     * Id of the cuisine whose categories were last requested. onItemSelected compares against it
     * so that picking the same cuisine again reuses the loaded categories instead of requesting
     * them.
     */
    private var lastCuisine: String? = null
    lateinit var addToFavorites: ImageButton
    private lateinit var cardPaySupport: View
    private lateinit var cardPaySupIcon: ImageView
    private lateinit var cardPaySupText: TextView
    private lateinit var cashPaySupIcon: ImageView
    private lateinit var cashPaySupport: View
    private lateinit var cashPaySupText: TextView
    private lateinit var categoryTabLayout: TabLayout
    private lateinit var categoryViewPager: ViewPager2
    private lateinit var dishListsAdapter: DishListFragmentsAdapter
    /** The mediator of the current tabs, detached before fillCategories attaches the next one. */
    private var tabLayoutMediator: TabLayoutMediator? = null
    private lateinit var errorMessage: TextView
    private lateinit var flipper: ViewFlipper
    private lateinit var hiddenPlaceName: TextView
    private lateinit var lookAnotherPlace: TextView
    private lateinit var onlinePaySupport: View
    private lateinit var onlinePaySupportIcon: ImageView
    private lateinit var onlinePaySupportText: TextView
    private lateinit var paymentMethods: View
    private lateinit var placeClosedText: TextView
    private lateinit var placeCuisines: Spinner
    private lateinit var placeDeliveryInfoLayout: View
    private var placeDetails: PlaceDetails? = null
    private lateinit var placeDiscounts: LinearLayout
    private lateinit var placeInfo: View
    private lateinit var placeLogo: ImageView
    private lateinit var placeMinimalOrder: TextView
    private lateinit var placeMinimalOrderLayout: View
    private lateinit var placeRating: TextView
    private lateinit var placeReviewsCount: TextView
    private lateinit var placeWorkTime: TextView
    private lateinit var qrPaySupIcon: ImageView
    private lateinit var qrPaySupport: View
    private lateinit var qrPaySupText: TextView
    private lateinit var ratingLayout: LinearLayout
    private lateinit var retryButton: Button
    /**
     * When true, the first successful details load opens the info dialog, and the flag is then
     * cleared so the dialog opens only once.
     */
    private var showInfoFlag: Boolean = false
    private lateinit var viewGrid: ImageView
    private lateinit var viewStream: ImageView
    /**
     * These four toast texts start as the general wording. fillDetails replaces one of them with
     * the "only this method" wording, so the toast matches the label shown.
     */
    private var cardPayToastText = "Возможна оплата картой"
    private var qrPayToastText: String = "Возможна оплата QR-кодом"
    private var cashPayToastText: String = "Оплата наличными"
    private var onlinePayToastText: String = "Онлайн оплата"
    /**
     * The controllers live as long as this fragment instance and keep their results. When the view
     * is rebuilt for the same instance, onActivityCreated can therefore replay the stored result
     * instead of requesting it again.
     */
    private var placeDetailsController = PlaceDetailsController()
    private var categoryListController = CategoryListController()
    /**
     * Passed to every DishListFragment created for a category page.
     */
    var columnCount = 2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent(
            "Детали заведения", mapOf(
                "Просмотр" to ""
            )
        )
        // getBoolean returns false when the key is missing, so the let below is skipped only when
        // there are no arguments at all.
        arguments?.getString(PLACE_ID)?.let {
            placeId = it
        }
        arguments?.getString(SELECTED_CUISINE)?.let {
            cuisineId = it
        }
        arguments?.getBoolean(SHOW_INFO_FLAG)?.let {
            showInfoFlag = it
        }
    }

    /**
     * The saved cuisine takes precedence over the original argument when the fragment is
     * recreated, because onViewStateRestored reads it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SELECTED_CUISINE, cuisineId)
    }

    /**
     * Runs after onCreateView. If the spinner has no adapter yet, its count is 0 and the loop does
     * nothing; fillDetails later selects the spinner position using the restored cuisineId
     * instead.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getString(SELECTED_CUISINE)?.let {
            cuisineId = it
            for (index in 0 until placeCuisines.count) {
                if ((placeCuisines.adapter as PlaceCuisinesAdapter).getItem(index)?.id == cuisineId) {
                    placeCuisines.setSelection(index)
                    // Stops at the first cuisine whose id matches.
                    return
                }
            }
        }
    }

    /**
     * Registers for both controllers, then either starts a details request or feeds the cached
     * response through the same success or failure callbacks, so the view is filled the same way
     * in both cases. A cached response of any other type leaves the view as inflated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        placeDetailsController.registerListener(this)
        categoryListController.registerListener(this)

        if (placeDetailsController.result == null) {
            placeDetailsController.getPlaceDetails(placeId)
        } else {
            when (placeDetailsController.resultResponse) {
                is PlaceDetailsResponse -> {
                    onSucceeded(placeDetailsController)
                }
                is ErrorResponse -> {
                    onFailed(placeDetailsController)
                }
            }
        }
    }

    /**
     * The listeners are removed only when the fragment itself is destroyed. Callbacks that arrive
     * while it is not added are filtered out by the isAdded checks in the callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        placeDetailsController.unregisteredListener(this)
        categoryListController.unregisteredListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_place_details, container, false)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar?.inflateMenu(R.menu.menu_with_sharing)

        // Consumes every menu click by returning true. fillDetails hides the share item when
        // sharing is null, so this normally runs with a text and a URL, which are joined by a
        // newline.
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.share) {
                Analytics.trackEvent("Детали заведения", mapOf("Нажатие кнопки" to "Шаринг"))
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    placeDetails?.sharing?.text + "\n" + placeDetails?.sharing?.url
                )
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent, "Поделиться"))
            }
            true
        }


        flipper = view.findViewById(R.id.flipper)
        errorMessage = view.findViewById(R.id.error_text)
        retryButton = view.findViewById(R.id.retry_button)

        // Retrying goes through onStarted, which flips back to the loading child before the result
        // arrives.
        retryButton.setOnClickListener {
            placeDetailsController.getPlaceDetails(placeId)
        }

        placeLogo = view.findViewById(R.id.place_logo)
        // The logo and the info area open the same info dialog under the same tag.
        placeLogo.setOnClickListener {
            Analytics.trackEvent(
                "Детали заведения", mapOf(
                    "Нажатие кнопки" to "Логотип заведения"
                )
            )
            PlaceInfoFragmentDialog.newInstance(placeId)
                .show(childFragmentManager, "place_info")
        }

        placeInfo = view.findViewById(R.id.place_info_layout)
        placeInfo.setOnClickListener {
            Analytics.trackEvent(
                "Детали заведения", mapOf(
                    "Нажатие кнопки" to "Информация"
                )
            )
            PlaceInfoFragmentDialog.newInstance(placeId)
                .show(childFragmentManager, "place_info")
        }
        ratingLayout = view.findViewById(R.id.rating_layout)
        ratingLayout.setOnClickListener {
            Analytics.trackEvent(
                "Детали заведения", mapOf(
                    "Нажатие кнопки" to "Отзывы о заведении"
                )
            )
            // The reviews activity receives the place id under the "place_id" extra.
            startActivity(Intent(context, PlaceReviewsActivity::class.java).putExtra("place_id", placeId))
        }
        placeCuisines = view.findViewById(R.id.place_cuisines)
        paymentMethods = view.findViewById(R.id.payment_methods)
        cardPaySupIcon = view.findViewById(R.id.card_pay_icon)
        cardPaySupText = view.findViewById(R.id.card_pay_text)
        cardPaySupport = view.findViewById(R.id.card_pay_support)
        // Only the card option logs an analytics event, using its current label text. All four
        // options then toast whichever text fillDetails last set.
        cardPaySupport.setOnClickListener {
            Analytics.trackEvent(
                "Детали заведения", mapOf(
                    "Нажатие кнопки" to cardPaySupText.text
                )
            )
            Toast.makeText(
                context,
                cardPayToastText,
                Toast.LENGTH_SHORT
            ).show()
        }
        qrPaySupIcon = view.findViewById(R.id.qr_pay_icon)
        qrPaySupText = view.findViewById(R.id.qr_pay_text)
        qrPaySupport = view.findViewById(R.id.qr_pay_support)
        qrPaySupport.setOnClickListener {
            Toast.makeText(
                context,
                qrPayToastText,
                Toast.LENGTH_SHORT
            ).show()
        }
        cashPaySupIcon = view.findViewById(R.id.cash_pay_icon)
        cashPaySupText = view.findViewById(R.id.cash_pay_text)
        cashPaySupport = view.findViewById(R.id.cash_pay_support)
        cashPaySupport.setOnClickListener {
            Toast.makeText(
                context,
                cashPayToastText,
                Toast.LENGTH_SHORT
            ).show()
        }
        onlinePaySupport = view.findViewById(R.id.online_pay_support)
        onlinePaySupportIcon = view.findViewById(R.id.online_pay_icon)
        onlinePaySupportText = view.findViewById(R.id.online_pay_text)
        onlinePaySupport.setOnClickListener {
            Toast.makeText(
                requireContext(),
                onlinePayToastText,
                Toast.LENGTH_SHORT
            ).show()
        }
        placeRating = view.findViewById(R.id.place_rating)
        placeReviewsCount = view.findViewById(R.id.reviews_count)
        placeWorkTime = view.findViewById(R.id.place_work_time)
        placeMinimalOrderLayout = view.findViewById(R.id.place_minimal_order_layout)
        placeDeliveryInfoLayout = view.findViewById(R.id.place_delivery_info_layout)
        // Does nothing until details with deliveryInfo have been loaded.
        placeDeliveryInfoLayout.setOnClickListener {
            placeDetails?.deliveryInfo?.let {
                PlaceDeliveryInfoFragmentDialog.newInstance(
                    it.duty,
                    it.deliveryInfo,
                    it.deliveryZones
                ).show(childFragmentManager, "delivery_info_dialog")
            }
        }
        placeMinimalOrder = view.findViewById(R.id.place_minimal_order)
        categoryTabLayout = view.findViewById(R.id.category_tab_layout)
        categoryTabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        categoryViewPager = view.findViewById(R.id.category_view_pager)
        // ViewPager2 keeps up to three category pages on each side of the current one alive.
        categoryViewPager.offscreenPageLimit = OFFSCREEN_PAGE_LIMIT
        placeClosedText = view.findViewById(R.id.place_closed_text)
        placeDiscounts = view.findViewById(R.id.place_discounts_layout)
        // Opens the discounts dialog only when the loaded details contain a discounts value.
        placeDiscounts.setOnClickListener {
            placeDetails?.discounts?.let { discounts ->
                PlaceDiscountsFragmentDialog.newInstance(discounts)
                    .show(childFragmentManager, "place_discount_dialog")
            }
        }

        hiddenPlaceName = view.findViewById(R.id.closed_place_name)
        lookAnotherPlace = view.findViewById(R.id.look_another_places)
        viewStream = view.findViewById(R.id.view_stream)
        viewStream.setOnClickListener(selectViewTypeClickListener)
        viewGrid = view.findViewById(R.id.view_grid)
        viewGrid.setOnClickListener(selectViewTypeClickListener)

        addToFavorites = view.findViewById(R.id.add_to_favorites)
        // Each tap creates a one-off PlaceFavoritesController with an anonymous listener. The
        // button is disabled in onStarted, so no second request can start before the first one
        // finishes. The listener removes itself on success or failure before the isAdded check, so
        // it is removed even if the fragment has gone. The flag and icon change only when the
        // result is true; a false result re-enables the button with no other change.
        addToFavorites.setOnClickListener {
            placeDetails?.let { placeDetails ->
                if (placeDetails.isFavorited) {
                    val placeFavoritesController = PlaceFavoritesController()
                    placeFavoritesController
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                addToFavorites.isEnabled = false
                            }

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                if (!isAdded) return
                                addToFavorites.isEnabled = true
                                if (controller.result as Boolean) {
                                    // placeDetails is the object captured when the tap happened,
                                    // which is the instance fillDetails stored.
                                    placeDetails.isFavorited = false
                                    addToFavorites.setImageResource(R.drawable.ic_add_favorites)
                                }
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                if (!isAdded) return
                                addToFavorites.isEnabled = true
                                Toast.makeText(
                                    requireContext(),
                                    controller.errorMessage,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                        .removeFromFavorites(placeDetails.id)
                } else {
                    val placeFavoritesController = PlaceFavoritesController()
                    placeFavoritesController
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                addToFavorites.isEnabled = false
                            }

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                if (!isAdded) return
                                addToFavorites.isEnabled = true
                                if (controller.result as Boolean) {
                                    placeDetails.isFavorited = true
                                    addToFavorites.setImageResource(R.drawable.ic_add_favorites_filled)
                                }
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                if (!isAdded) return
                                addToFavorites.isEnabled = true
                                Toast.makeText(
                                    requireContext(),
                                    controller.errorMessage,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                        .addToFavorites(placeDetails.id)
                }
            }
        }
        // Reads the stored list type (grid by default) to highlight the matching icon.
        // setSelectedViewType also logs an analytics event, so this fires on every view creation.
        PreferenceManager.getDefaultSharedPreferences(requireContext())?.getString(
            SECTION_VIEW_TYPE, "ListGrid"
        )?.let {
            setSelectedViewType(SectionViewType.valueOf(it))
        }
        return view
    }

    override fun onResume() {
        super.onResume()

        // Favorites are shown only while an account exists. This is re-checked on every resume, so
        // an account change made elsewhere shows up when the user returns.
        refreshWithTimer(Date().time)
        addToFavorites.visibility = if (EdaApp.isAccountExists()) View.VISIBLE else View.GONE
    }

    /**
     * Broadcasts a local intent whose action and extra name are both SECTION_VIEW_TYPE, with the
     * chosen type's name as the value, then updates the icons. Any view id other than the stream
     * icon falls back to grid.
     */
    private val selectViewTypeClickListener = View.OnClickListener { view ->
        val intent = Intent(SECTION_VIEW_TYPE)
        val type = when (view.id) {
            R.id.view_stream -> {
                intent.putExtra(SECTION_VIEW_TYPE, "ListStream")
                SectionViewType.ListStream
            }
            R.id.view_grid -> {
                intent.putExtra(SECTION_VIEW_TYPE, "ListGrid")
                SectionViewType.ListGrid
            }
            else -> {
                intent.putExtra(SECTION_VIEW_TYPE, "ListGrid")
                SectionViewType.ListGrid
            }
        }
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
        setSelectedViewType(type)
    }

    /**
     * Highlights one of the two icons and un-highlights the other. Any other enum value leaves
     * both icons as they are.
     */
    private fun setSelectedViewType(viewListType: SectionViewType){
        Analytics.trackEvent(
            "Список блюд", mapOf(
                "Выбор вида списка" to viewListType.name
            )
        )
        when(viewListType){
            SectionViewType.ListGrid ->{
                viewGrid.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_grid_selected))
                viewStream.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_stream))
            }
            SectionViewType.ListStream ->{
                viewGrid.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_grid))
                viewStream.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_stream_selected))
            }
            else -> {}
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fillDetails(placeDetails: PlaceDetails?) {
        placeDetails?.let {
            this.placeDetails = placeDetails

            if (!it.isHidden) {
                toolbar?.title = placeDetails.name

                addToFavorites.setImageResource(if (placeDetails.isFavorited) R.drawable.ic_add_favorites_filled else R.drawable.ic_add_favorites)

                // Each payment option is visible exactly when its flag is set.
                cardPaySupport.visibility = if (placeDetails.cardPaySupported) View.VISIBLE else View.GONE
                qrPaySupport.visibility = if (placeDetails.qrPaySupported) View.VISIBLE else View.GONE
                cashPaySupport.visibility = if (placeDetails.cashPaySupported) View.VISIBLE else View.GONE
                onlinePaySupport.visibility = if (placeDetails.onlinePaymentSupported) View.VISIBLE else View.GONE

                // The branches are tried in order and only the first match applies; each one is
                // for a place with a single way to pay. Any matching branch hides the whole
                // paymentMethods view. When no branch matches (for example card and qr both
                // true), the labels and toasts keep their current values.
                when{
                    placeDetails.cardPaySupported && !placeDetails.qrPaySupported && !placeDetails.cashPaySupported ->{
                        paymentMethods.visibility = View.GONE
                        cardPaySupIcon.setImageResource(R.drawable.ic_pay_only_card)
                        cardPaySupText.text = "Оплата только картой"
                        cardPayToastText = "Оплата только картой"
                    }
                    placeDetails.qrPaySupported && !placeDetails.cardPaySupported && !placeDetails.cashPaySupported ->{
                        paymentMethods.visibility = View.GONE
                        qrPaySupIcon.setImageResource(R.drawable.ic_pay_only_qr)
                        qrPaySupText.text = "Оплата только QR-кодом"
                        qrPayToastText = "Оплата только QR-кодом"
                    }
                    placeDetails.cashPaySupported && !placeDetails.cardPaySupported && !placeDetails.qrPaySupported ->{
                        paymentMethods.visibility = View.GONE
                        cashPaySupIcon.setImageResource(R.drawable.ic_pay_only_cash)
                        cashPaySupText.text = "Оплата только наличными"
                        cashPayToastText = "Оплата только наличными"
                    }
                    placeDetails.onlinePaymentSupported &&
                            !placeDetails.cardPaySupported &&
                            !placeDetails.qrPaySupported &&
                            !placeDetails.cashPaySupported ->{
                        paymentMethods.visibility = View.GONE
                        onlinePaySupportIcon.setImageResource(R.drawable.ic_pay_only_online)
                        onlinePaySupportText.text = "Оплата только онлайн"
                        onlinePayToastText = "Оплата только онлайн"
                    }
                }

                // Hidden when discounts is null or empty.
                placeDiscounts.visibility = if (placeDetails.discounts.isNullOrEmpty()) View.GONE
                else View.VISIBLE

                // Open: the duty text is shown in black and the closed label is hidden. Closed:
                // when the place opens is shown in orange, and the closed label is shown, with the
                // close reason on a second line when it is not blank.
                if (placeDetails.schedule.isOpen) {
                    placeWorkTime.setTextColor(Color.BLACK)
                    placeWorkTime.text = placeDetails.schedule.duty
                    placeClosedText.visibility = View.GONE
                } else {
                    placeWorkTime.setTextColor(ContextCompat.getColor(requireContext(), R.color.orange))
                    placeWorkTime.text = placeDetails.schedule.whenOpen
                    placeClosedText.visibility = View.VISIBLE

                    if (placeDetails.schedule.closeReason.isNullOrBlank())
                        placeClosedText.text = "Сейчас закрыто"
                    else
                        placeClosedText.text = "Сейчас закрыто \n${placeDetails.schedule.closeReason}"
                }
                placeRating.text = placeDetails.rating
                placeReviewsCount.text = "(${placeDetails.reviewCount})"

                // The value is compared as a string. For example, "500" is shown as "500 ₽", while
                // an empty value or exactly "0" hides the whole row.
                if (placeDetails.minimalOrderSum.isNotEmpty() && placeDetails.minimalOrderSum != "0") {
                    placeMinimalOrderLayout.visibility = View.VISIBLE
                    placeMinimalOrder.text = "${placeDetails.minimalOrderSum} ₽"
                } else placeMinimalOrderLayout.visibility = View.GONE



                // Sharing is offered only when the details carry sharing data, which is what the
                // share handler relies on.
                toolbar?.menu?.findItem(R.id.share)?.setVisible(placeDetails.sharing != null)

                GlideApp.with(requireContext())
                    .load(placeDetails.imageUrl)
                    .placeholder(R.drawable.image_loader_placeholder)
                    .into(placeLogo)

                // Adds an "all categories" entry with a null id at the front, but only when there
                // is more than one cuisine. This mutates the list inside the details object, which
                // is the controller's cached result. The name check therefore stops a replayed
                // result from getting a second copy of the entry.
                if(placeDetails.cuisines.find { cuisine ->
                        cuisine.name == ALL_CATEGORIES_TEXT } == null
                    && placeDetails.cuisines.size > 1)
                    placeDetails.cuisines.add(0, PlaceDetails().Cuisine(null, ALL_CATEGORIES_TEXT))

                // The adapter wraps that same list, so spinner positions index details.cuisines
                // directly.
                val cuisinesAdapter = PlaceCuisinesAdapter(
                    requireContext(),
                    R.layout.item_cuisine_spinner_dropdown,
                    placeDetails.cuisines
                )
                placeCuisines.adapter = cuisinesAdapter
                placeCuisines.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // The spinner also calls this when the adapter is set and on programmatic
                    // selection. Example: on the first call lastCuisine is null, and if position 0
                    // holds the all-categories entry (id null) the ids match. The cached
                    // categories are then reused if the controller already has some; otherwise the
                    // code falls through and requests them.
                    override fun onItemSelected(
                        adapter: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val details = placeDetailsController.result as? PlaceDetails
                        // Same cuisine as last time: reuse the already loaded categories
                        if (details == null || lastCuisine == details.cuisines[position].id) {
                            if (categoryListController.result != null) {
                                fillCategories(categoryListController.result)
                                return
                            }
                        }
                        // Records the cuisine before requesting its categories, so the next call
                        // can detect a repeat. cuisineId is updated so the new pages' queries
                        // carry it.
                        lastCuisine = details!!.cuisines[position].id
                        categoryListController.getCategories(
                            details.id,
                            lastCuisine
                        )
                        cuisinesAdapter.getItem(position)?.let { cuisine ->
                            cuisineId = cuisine.id ?: ""
                        }

                        Analytics.trackEvent(
                            "Детали заведения",
                            mapOf("Выбор кухни" to mapOf(details.name to cuisinesAdapter.getItem(position)?.name))
                        )
                    }

                    override fun onNothingSelected(adapter: AdapterView<*>?) {

                    }
                }
                // Selects the position whose id equals cuisineId. If nothing matches, the spinner
                // keeps its default first position.
                for (i in 0 until cuisinesAdapter.count) {
                    if (cuisinesAdapter.getItem(i)?.id == cuisineId) {
                        placeCuisines.setSelection(i)
                        break
                    }
                }

                flipper.displayedChild = 1

            } else showUnplugLayout(placeDetails)
        }
    }

    /**
     * Shows the place name on the hidden-place layout and lets the user go back to look for
     * another place.
     */
    private fun showUnplugLayout(placeDetails: PlaceDetails) {
        hiddenPlaceName.text = placeDetails.name
        lookAnotherPlace.setOnClickListener {
            activity?.onBackPressed()
        }
        flipper.displayedChild = UNPLUG_PLACE_LAYOUT
    }

    /**
     * Pager adapter that builds a DishListFragment for each category, with a query combining the
     * category id and the cuisineId current at the time the page is created. Only the current
     * page's fragment is resumed.
     */
    inner class DishListFragmentsAdapter(var categories: ArrayList<DishCategory>) :
        FragmentStatePagerAdapter(
            childFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
        override fun getItem(position: Int): Fragment =
            DishListFragment.newInstance("category_id=${categories[position].id}&cuisine_id=${cuisineId}", columnCount)

        override fun getPageTitle(position: Int): CharSequence? = categories[position].name

        override fun getCount(): Int = categories.size
    }


    /**
     * The categories list must not be null. Every call installs a fresh adapter and tab mediator,
     * so changing the cuisine rebuilds all the pages and tabs.
     */
    private fun fillCategories(categories: ArrayList<DishCategory>?) {
        dishListsAdapter = DishListFragmentsAdapter(categories!!)

        categoryViewPager.adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {

            override fun getItemCount(): Int {
                return categories.size
            }

            override fun createFragment(position: Int): Fragment {
                return DishListFragment.newInstance(
                    "category_id=${categories[position].id}&cuisine_id=${cuisineId}",
                    columnCount
                )
            }
        }
        // Each tab is titled with the name of the category at its position.
        tabLayoutMediator?.detach()
        tabLayoutMediator = TabLayoutMediator(
            categoryTabLayout,
            categoryViewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = categories[position].name
            }).apply { attach() }

        // Runs after layout to scroll the tab strip back to the start. The isAdded check guards
        // against the fragment having been removed before the post runs.
        categoryTabLayout.post {
            if(!isAdded) return@post
            categoryTabLayout.scrollTo(0, 0)
        }

        // Opens the first category flagged as selected. indexOfFirst returns -1 when none is
        // flagged, which ViewPager2 clamps to the first page.
        categoryViewPager.setCurrentItem(categories.indexOfFirst { category ->
            category.isSelected
        }, true)
    }

    override fun refresh() {
        super.refresh()
        // Reloads only the details; the categories reload when the spinner selection fires again.
        placeDetailsController.getPlaceDetails(placeId)
    }

    /**
     * Only a details request switches to the loading child; category loads leave the current view
     * in place.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (!isAdded) return
        when (controller) {
            is PlaceDetailsController -> {
                flipper.displayedChild = 0
            }
        }
    }

    /**
     * Callbacks are ignored while the fragment is not added. A details success fills the screen
     * and may open the info dialog once; a category success rebuilds the tabs and pages.
     */
    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) return
        when (controller) {
            is PlaceDetailsController -> {
                fillDetails(controller.result as PlaceDetails)

                if (showInfoFlag) {
                    showInfoFlag = false
                    PlaceInfoFragmentDialog.newInstance(placeId)
                        .show(childFragmentManager, "place_info")
                }
            }
            is CategoryListController -> {
                fillCategories(controller.result)
            }
        }
    }

    /**
     * Only a details failure shows the error child with the controller's message; a category
     * failure changes nothing here.
     */
    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) return
        when (controller) {
            is PlaceDetailsController -> {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            }
        }
    }

    /**
     * Converts the screen width to dp and checks how many 140-dp tabs fit. Example: 1080 px at
     * density 3 is 360 dp, and 360/140 ≈ 2.57, so 1 or 2 tabs use fixed, filling tabs while 3 or
     * more scroll.
     */
    private fun setTabLayoutMode(context: Context, mTabLayout: TabLayout) {
        fun getScreenWidth() = context.resources.displayMetrics.widthPixels
        fun getDensity() = context.resources.displayMetrics.density

        val screenWidthPx = getScreenWidth()
        val density = getDensity()
        val tabCount = mTabLayout.tabCount
        val minWidth = 140
        mTabLayout.minimumWidth = minWidth
        val tabWidth = screenWidthPx / density
        if (tabCount < tabWidth / minWidth) {
            mTabLayout.tabMode = TabLayout.MODE_FIXED
            mTabLayout.tabGravity = TabLayout.GRAVITY_FILL
        } else {
            mTabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }
    }

    /**
     * Plain ArrayAdapter over the same cuisine list stored in the place details.
     */
    inner class PlaceCuisinesAdapter(
        context: Context,
        resource: Int,
        objects: ArrayList<PlaceDetails.Cuisine>
    ) :
        ArrayAdapter<PlaceDetails.Cuisine>(context, resource, objects)

    companion object {
        /**
         * UNPLUG_PLACE_LAYOUT is the flipper child index of the hidden-place layout.
         * SECTION_VIEW_TYPE serves as the preference key, the broadcast action and the extra name.
         */
        private const val OFFSCREEN_PAGE_LIMIT = 3
        private const val ALL_CATEGORIES_TEXT = "Все категории"
        private const val UNPLUG_PLACE_LAYOUT = 3
        private const val PLACE_ID = "place_id"
        private const val SHOW_INFO_FLAG = "show_info_flag"
        private const val SELECTED_CUISINE = "selected_cuisine"
        private const val SECTION_VIEW_TYPE = "SectionViewType"

        @JvmStatic
        fun newInstance(
            placeId: String?,
            cuisineId: String? = "",
            showInfo: Boolean = false
        ) =
            PlaceDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(PLACE_ID, placeId)
                    putString(SELECTED_CUISINE, cuisineId ?: "")
                    putBoolean(SHOW_INFO_FLAG, showInfo)
                }
            }
    }
}
