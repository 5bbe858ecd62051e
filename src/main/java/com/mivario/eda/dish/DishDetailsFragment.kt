/*
 * Shows the details of one dish, lets the user pick modifiers with a live price, and handles
 * favorites, sharing and adding the dish to the cart. The dish id arrives in the fragment
 * arguments and is read in onAttach. onCreateView binds the views and click handlers, and
 * onActivityCreated registers the fragment with the details controller and requests the content.
 * The controller callbacks switch the main flipper between the loader, content, error and
 * not-available children, and fill the content from the loaded DishDetails. Modifier views are
 * built at run time and write the user's choices into the modifier objects and modifiersList,
 * which calculateDishSumWithModifiers totals and the cart button sends.
 */
package com.mivario.eda.dish

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.Utils
import com.mivario.eda.cart.controllers.CartEditController
import com.mivario.eda.common.gallery.GalleryPagesUpdatableFragment
import com.mivario.eda.common.gallery.adapters.ImagePhotoBarAdapter
import com.mivario.eda.dish.adapters.DishDetailsImagesAdapter
import com.mivario.eda.dish.controllers.DishDetailsController
import com.mivario.eda.dish.controllers.DishFavoritesController
import com.mivario.eda.dish.models.DishDetails
import com.mivario.eda.dish.models.DishEnergy
import com.mivario.eda.dish.models.modifiers.Modifier
import com.mivario.eda.dish.models.modifiers.ModifierCounter
import com.mivario.eda.dish.models.modifiers.ModifierGroup
import com.mivario.eda.dish.models.modifiers.ModifierGroupItem
import com.mivario.eda.dish.models.modifiers.ModifierMulti
import com.mivario.eda.dish.models.modifiers.ModifierMultiItem
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.dish.adapters.DishReviewsAdapter
import com.mivario.eda.reviews.dishes.controllers.DishReviewsController
import com.mivario.eda.views.CounterModifierView

/**
 * Implements DataLoadListener so the details controller can report when loading starts, succeeds
 * or fails. The lateinit views are bound in onCreateView and must not be used before it runs.
 */
class DishDetailsFragment : BaseFragment(), DataLoadListener {

    private lateinit var dishDetailsController: DishDetailsController

    /**
     * Main content switcher: child 0 is the loader, 1 the dish content, 2 the error screen and
     * DISH_NOT_AVAILABLE_LAYOUT the unavailable screen.
     */
    private lateinit var flipper: ViewFlipper

    lateinit var loaderFlipper: ViewFlipper
    private lateinit var modifiersLayout: LinearLayout

    private lateinit var dishImageList: RecyclerView
    private lateinit var dishName: TextView
    private lateinit var dishWarning: TextView
    private lateinit var dishDescription: TextView
    private lateinit var dishDescriptionShowAll: TextView
    private lateinit var dishWeight: TextView
    private lateinit var energyLayout: LinearLayout
    private lateinit var energyContainer: LinearLayout
    private lateinit var dishPrice: TextView
    private lateinit var dishOldPrice: TextView
    private lateinit var dishRating: TextView
    private lateinit var discountLayout: View
    private lateinit var discountValue: TextView
    private lateinit var ratingLayout: LinearLayout
    lateinit var dishCount: TextView
    private lateinit var currentPhoto: TextView
    private lateinit var maxNumberPhoto: TextView
    private lateinit var reviewsImagesList: RecyclerView
    private lateinit var photoBarLayout: LinearLayout
    private lateinit var toolbarLayout: LinearLayout
    private lateinit var countLayout: CardView
    private lateinit var iconIsSpicy: ImageView

    lateinit var dishReviewsList: RecyclerView
    private var imagesBarAdapter: ImagePhotoBarAdapter? = null

    /**
     * Set only in onSucceeded, so the click handlers that read it (toolbar, share, go to place,
     * favorites) throw if they run before the first successful load.
     */
    lateinit var dishDetails: DishDetails

    /**
     * Filled from the DISH_ID argument in onAttach and used for every content, reviews, photo bar
     * and cart request.
     */
    private var dishId = ""

    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var goToPlaceButton: Button

    lateinit var addToFavorites: ImageButton
    lateinit var dishToCartButton: Button

    /**
     * currentPos is only used to set the first photo counter text; later updates come from
     * MyScrollListener. maxPos holds the number of dish images from the last load.
     */
    private var currentPos = 1
    private var maxPos = 1

    /**
     * Shared state for the modifiers: selected Unit modifiers plus every Group, Counter and Multi
     * modifier of the dish. Their selections live inside the objects. The price total reads this
     * list and the cart request sends it.
     */
    private val modifiersList = mutableListOf<Modifier>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs one view event each time the fragment is created.
        Analytics.trackEvent("Детали блюда", mapOf("Просмотр" to ""))
        val parent = parentFragment
        if (parent is BaseFragment) {
            // When the parent fragment already refreshes the cart state on resume, this page turns
            // its own refresh off so the refresh does not run twice.
            if (parent.isRefreshCartStateOnResume) {
                isRefreshCartStateOnResume = false
            }
        }
        dishDetailsController = DishDetailsController.instance
    }

    override fun onAttach(context: Context) {
        // The id is read before super.onAttach, so it is set before any later lifecycle step
        // requests content. A missing argument leaves the empty default.
        arguments?.getString(DISH_ID)?.let {
            dishId = it
        }
        super.onAttach(context)
    }

    override fun onPause() {
        super.onPause()
        // The toolbar can be the parent's shared toolbar. Clearing the handlers here and setting
        // them again in onResume means only the resumed page answers toolbar clicks.
        toolbar?.setOnClickListener(null)
        toolbar?.setOnMenuItemClickListener(null)
    }

    override fun onResume() {
        super.onResume()
        // A tap on the toolbar opens the place of the loaded dish.
        toolbar?.setOnClickListener {
            Analytics.trackEvent("Детали блюда", mapOf("Переход к заведению" to ""))
            startActivity(
                    Intent(context, PlaceDetailsActivity::class.java)
                            .putExtra("place_id", dishDetails.placeId)
            )
        }
        toolbar?.setOnMenuItemClickListener {
            // Only the share item is handled. The listener still returns true for every item, so
            // all menu clicks count as consumed.
            when (it.itemId) {
                R.id.share -> {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    // Text and URL are joined by a newline. With no sharing data both parts print
                    // as "null", but onSucceeded hides the share item in that case.
                    intent.putExtra(Intent.EXTRA_TEXT, "${dishDetails.sharing?.text}\n${dishDetails.sharing?.url}")
                    intent.type = "text/plain"
                    Analytics.trackEvent("Детали блюда", mapOf("Нажатие кнопки" to "Шаринг"))
                    startActivity(Intent.createChooser(intent, "Поделиться"))
                }
            }
            true
        }
        // The favorites button is shown only while an account exists, and this is checked again on
        // each resume.
        addToFavorites.visibility = if (EdaApp.isAccountExists()) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dish_details, container, false)

        flipper = view.findViewById(R.id.flipper)
        toolbarLayout = view.findViewById(R.id.toolbar_layout)

        val parent = parentFragment
        // Inside DishDetailsPagesFragment this page hides its own toolbar and uses the parent's.
        // Standalone, it inflates its own toolbar with the sharing menu.
        if (parent is DishDetailsPagesFragment) {
            toolbarLayout.visibility = View.GONE
            toolbar = parent.toolbar
        } else {
            toolbar = view.findViewById(R.id.toolbar)
            toolbar?.inflateMenu(R.menu.menu_with_sharing)
        }

        dishImageList = view.findViewById<RecyclerView>(R.id.dish_image_list).apply {
            // The custom layout manager slows the snap scroll done by MyScrollListener. The
            // listener casts the layout manager to this type, so the two must stay paired.
            layoutManager = SpeedyLinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            addOnScrollListener(MyScrollListener())
        }

        dishName = view.findViewById(R.id.dish_name)
        dishWarning = view.findViewById(R.id.dish_warning_text)
        dishDescription = view.findViewById(R.id.dish_description)
        dishDescriptionShowAll = view.findViewById(R.id.description_show_all)
        dishWeight = view.findViewById(R.id.dish_weight)
        energyLayout = view.findViewById(R.id.energy_layout)
        energyContainer = view.findViewById(R.id.energy_items_container)

        dishPrice = view.findViewById(R.id.dish_price)
        dishOldPrice = view.findViewById(R.id.old_dish_price)
        dishRating = view.findViewById(R.id.dish_rating)
        discountLayout = view.findViewById(R.id.discount_layout)
        discountValue = view.findViewById(R.id.discount_value)

        dishCount = view.findViewById(R.id.dish_count)
        currentPhoto = view.findViewById(R.id.current_number)
        maxNumberPhoto = view.findViewById(R.id.max_number)
        reviewsImagesList = view.findViewById<RecyclerView>(R.id.review_images).apply {
            layoutManager = LinearLayoutManager(this@DishDetailsFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }
        photoBarLayout = view.findViewById(R.id.photo_bar)
        countLayout = view.findViewById(R.id.count_layout)
        ratingLayout = view.findViewById(R.id.rating_layout)
        // Kept invisible rather than gone so the layout does not shift. onSucceeded shows it only
        // for a positive rating.
        ratingLayout.visibility = View.INVISIBLE
        iconIsSpicy = view.findViewById(R.id.icon_is_spicy)
        modifiersLayout = view.findViewById(R.id.modifiers)

        dishReviewsList = view.findViewById<RecyclerView>(R.id.dish_review_list).apply {
            layoutManager = LinearLayoutManager(this@DishDetailsFragment.context)
        }

        loaderFlipper = view.findViewById(R.id.loader_flipper)

        dishToCartButton = view.findViewById(R.id.dish_add_to_cart_button)
        dishToCartButton.setOnClickListener {
            Analytics.trackEvent("Детали блюда", mapOf("Нажатие кнопки" to "Добавить блюдо"))
            // A new cart controller is made for each tap. It receives the current modifiersList,
            // so the cart gets whatever the modifier views have recorded up to that moment.
            CartEditController()
                    .registerListener(DishCartLoadListener(this))
                    .add(dishId, modifiersList)
        }
        goToPlaceButton = view.findViewById(R.id.go_to_place)
        goToPlaceButton.setOnClickListener {
            startActivity(
                    Intent(context, PlaceDetailsActivity::class.java)
                            .putExtra("place_id", dishDetails.placeId)
            )
            // Finishes the current activity after opening the place screen, so going back does not
            // return to this dish.
            activity?.finish()
        }

        addToFavorites = view.findViewById(R.id.add_to_favorites)
        addToFavorites.setOnClickListener {
            // Toggles on the cached isFavorited flag. Only a successful request flips the flag and
            // the icon; a failure leaves both unchanged and shows the controller's error.
            if (dishDetails.isFavorited) {
                DishFavoritesController()
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {}

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                dishDetails.isFavorited = false
                                addToFavorites.setImageResource(R.drawable.ic_add_favorites)
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                            }
                        })
                        .removeFromFavorites(dishDetails.id)
            } else {
                DishFavoritesController()
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {}

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                dishDetails.isFavorited = true
                                addToFavorites.setImageResource(R.drawable.ic_add_favorites_filled)
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                            }
                        })
                        .addToFavorites(dishDetails.id)
            }
        }

        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        // Retrying calls getContent again, which brings up the loader through onStarted and
        // refills the screen through onSucceeded or onFailed.
        retryButton.setOnClickListener { dishDetailsController.getContent(dishId) }

        return view
    }

    override fun refreshCartState() {
        val parent = parentFragment
        // Inside the pager the parent refreshes the cart state for all pages; otherwise the base
        // behaviour runs.
        if (parent is DishDetailsPagesFragment) {
            parent.refreshCartState()
        } else {
            super.refreshCartState()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener is registered before the request so that the start, success and failure
        // callbacks of this load reach the fragment.
        dishDetailsController.registerListener(this)
        dishDetailsController.getContent(dishId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters in onDestroy, not onDestroyView, so callbacks can arrive while no view is
        // attached; the isAdded checks in the callbacks guard against that.
        dishDetailsController.unregisteredListener(this)
    }

    /**
     * Descriptions over MAX_DESCRIPTION_LENGTH first show a 250-character prefix and a show-all
     * link, which replaces it with the full text and hides itself. For example, a 400-character
     * text shows 250 characters plus the link, while a 300-character text is shown in full with
     * the link hidden. The text is parsed as HTML in both cases.
     */
    private fun fillDescriptionText(text: String) {
        if (text.length > MAX_DESCRIPTION_LENGTH) {
            dishDescription.text = HtmlCompat.fromHtml(text.substring(0, 250), HtmlCompat.FROM_HTML_MODE_LEGACY)
            dishDescriptionShowAll.visibility = View.VISIBLE
            dishDescriptionShowAll.setOnClickListener {
                dishDescriptionShowAll.visibility = View.GONE
                dishDescription.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        } else {
            dishDescriptionShowAll.visibility = View.GONE
            dishDescription.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            // Shows the loader page for each request, including retries, but only while the
            // fragment is attached.
            flipper.displayedChild = 0
        }
    }

    /**
     * Adds the selected modifier cost to the base price: the chosen item of a Group, price times
     * count for a Counter, the sum of the selected items of a Multi, and the plain price for
     * anything else (the checked Unit modifiers). For example, price 300 with no discount, a group
     * item of 50 and a counter of 2 × 30 gives 410 ₽. With a discounted price of 250 it gives 360
     * ₽.
     */
    fun calculateDishSumWithModifiers() {
        var totalDishModifiersCost = 0
        modifiersList.forEach {
            totalDishModifiersCost += when (it) {
                is ModifierGroup -> it.getSelectedModifier().price
                is ModifierCounter -> it.price * (it.count)
                is ModifierMulti -> it.getSelectedModifiersSum()
                else -> it.price
            }
        }
        // A discounted price of zero means there is no discount, so the total is built on the
        // regular price.
        if (dishDetails.discountedPrice == 0) {
            dishPrice.text = "${dishDetails.price + totalDishModifiersCost} ₽"
        } else {
            dishPrice.text = "${dishDetails.discountedPrice + totalDishModifiersCost} ₽"
        }
    }

    /**
     * Builds a plain LinearLayout used as a row or column for modifier views. The defaults give a
     * horizontal, wrap-content layout with no weight.
     */
    private fun getContainerModifierView(
            orientation: Int = LinearLayout.HORIZONTAL,
            gravity: Int = 0,
            width: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
            height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
            weight: Float = 0f
    ) = LinearLayout(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(width, height, weight)
        this.orientation = orientation
        this.gravity = gravity
    }

    /**
     * Builds the "+N ₽" label on the right of each modifier row.
     */
    private fun getPriceModifierView(priceValue: Int) =
            TextView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f)
                text = "+$priceValue ₽"
                setTextColor(Color.BLACK)
                maxLines = 1
                gravity = Gravity.RIGHT
                setTypeface(typeface, Typeface.BOLD)
            }

    /**
     * Builds the checkbox for a Unit modifier. Checking it adds the modifier to modifiersList and
     * unchecking removes it, so Unit modifiers are in the list only while they are checked. Each
     * change recalculates the price.
     */
    private fun getUnitModifierView(modifier: Modifier) =
            CheckBox(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = modifier.name
                tag = modifier
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        modifiersList.add(modifier)
                    } else {
                        modifiersList.remove(modifier)
                    }
                    calculateDishSumWithModifiers()
                }
            }

    private fun getTitleModifierView(name: String) =
            TextView(requireContext()).apply {
                text = name
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.BLACK)
            }

    /**
     * The view id is the item's index in its group. Ids repeat across groups, but exclusivity is
     * handled by the listener below, not by ids. The initial checked state comes from the model's
     * isSelected.
     */
    private fun getGroupItemModifierView(modifier: ModifierGroupItem, id: Int) =
            RadioButton(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    this.id = id
                    text = modifier.name
                    setEllipsize(TextUtils.TruncateAt.END)
                    maxLines = 2
                    tag = modifier
                    isChecked = modifier.isSelected
                }

    /**
     * Builds a one-choice list from plain RadioButtons in LinearLayout rows rather than a
     * RadioGroup, so exclusivity is done by hand. Each row must keep its radio button at child
     * index 0, because the listener casts that child.
     */
    private fun getGroupModifiersView(modifierGroup: ModifierGroup): View {
        val layout = getContainerModifierView(width = LinearLayout.LayoutParams.MATCH_PARENT)
        val radioGroup = getContainerModifierView(LinearLayout.VERTICAL, width = LinearLayout.LayoutParams.MATCH_PARENT, weight = 1f).apply { tag = modifierGroup }
        modifierGroup.items.forEachIndexed { index, item ->
            val radioItemLayout = getContainerModifierView(width = LinearLayout.LayoutParams.MATCH_PARENT, weight = 1f)
            val radioButton = getGroupItemModifierView(item, index)
                .apply {
                    setOnCheckedChangeListener { v, isChecked ->
                        // uncheck the other radio buttons on the group
                        for (i in 0 until radioGroup.childCount) {
                            // When a button turns on, the others are unchecked. Their own
                            // listeners then fire with isChecked false and only recalculate the
                            // price. The button that turned on clears the group's selection and
                            // marks its own item selected, so the model keeps exactly the one
                            // chosen item.
                            val buttonGroup = (radioGroup.getChildAt(i) as ViewGroup).getChildAt(0) as RadioButton
                            if (isChecked) {
                                if (buttonGroup != v) {
                                    buttonGroup.isChecked = false
                                } else {
                                    modifierGroup.resetSelected()
                                    (buttonGroup.tag as ModifierGroupItem).isSelected = true
                                }
                            }
                        }
                        // Runs for both checks and unchecks, so the price shown follows every
                        // change.
                        calculateDishSumWithModifiers()
                    }
                }

            radioItemLayout.addView(radioButton)
            radioItemLayout.addView(getPriceModifierView(item.price))
            radioGroup.addView(radioItemLayout)
        }
        layout.addView(radioGroup)
        return layout
    }

    /**
     * Builds a many-choice list limited to modifierMulti.max selections. Each row keeps its
     * checkbox at child index 0 for the casts below. A click listener is used, so only user taps
     * update the model.
     */
    private fun getMultiModifierView(modifierMulti: ModifierMulti): View {
        val layout = getContainerModifierView(width = LinearLayout.LayoutParams.MATCH_PARENT)
        layout.tag = modifierMulti
        val checkboxGroup = getContainerModifierView(LinearLayout.VERTICAL,
                width = LinearLayout.LayoutParams.MATCH_PARENT,
                weight = 1f)
        modifierMulti.items.forEach { item ->
            val checkBox = CheckBox(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = item.name
                tag = item
                setOnClickListener { checkbox ->
                    if ((checkbox as CheckBox).isChecked) {
                        item.isSelected = true
                        // Counts selections after marking this item. When the count reaches max,
                        // every unselected checkbox is disabled. For example, with max 2 and items
                        // A, B and C, checking A and then B disables C.
                        val count = modifierMulti.items.count { it.isSelected }
                        if (count == modifierMulti.max) {
                            for (j in 0 until checkboxGroup.childCount) {
                                val checkBoxFromGroup = (checkboxGroup.getChildAt(j) as LinearLayout).getChildAt(0) as CheckBox
                                if (!((checkBoxFromGroup.tag as ModifierMultiItem).isSelected)) {
                                    checkBoxFromGroup.isEnabled = false
                                }
                            }
                        }
                    } else {
                        // Any uncheck re-enables all checkboxes, since the count is now below max.
                        // In the example above, unchecking A makes C selectable again.
                        item.isSelected = false
                        for (k in 0 until checkboxGroup.childCount) {
                            val checkBoxFromGroup = (checkboxGroup.getChildAt(k) as LinearLayout).getChildAt(0) as CheckBox
                            checkBoxFromGroup.isEnabled = true
                        }
                    }
                    calculateDishSumWithModifiers()
                }
            }
            val checkBoxItemLayout = getContainerModifierView(gravity = Gravity.CENTER_VERTICAL, width = LinearLayout.LayoutParams.MATCH_PARENT)
            checkBoxItemLayout.addView(checkBox)
            checkBoxItemLayout.addView(getPriceModifierView(item.price))
            checkboxGroup.addView(checkBoxItemLayout)
        }
        layout.addView(checkboxGroup)
        return layout
    }

    /**
     * The counter view writes its count straight into the ModifierCounter, which
     * calculateDishSumWithModifiers multiplies by the price.
     */
    private fun getCounterModifierView(modifier: ModifierCounter): View = CounterModifierView(requireContext()).apply {
        name = modifier.name
        maxCount = modifier.maxCount
        price = modifier.price
        setOnCounterChangedListener(object : CounterModifierView.OnCounterChangedListener {
            override fun onCountChanged(count: Int) {
                modifier.count = count
                this@DishDetailsFragment.calculateDishSumWithModifiers()
            }
        })
    }

    /**
     * Each modifier type adds its own views to modifiersLayout and, apart from Unit, registers
     * itself in modifiersList at once. Views and entries of an earlier load are cleared first, so
     * a repeated load does not duplicate them.
     */
    private fun addModifiers(modifiers: List<Modifier>) {
        modifiersLayout.removeAllViews()
        modifiersList.clear()
        modifiers.forEach { modifier ->
            when (modifier.type) {
                // Unit modifiers are not added to modifiersList here; their checkbox adds them
                // when checked.
                Modifier.ModifierType.Unit -> {
                    getContainerModifierView(width = LinearLayout.LayoutParams.MATCH_PARENT).apply {
                        addView(getUnitModifierView(modifier))
                        addView(getPriceModifierView(modifier.price))
                    }.also { modifiersLayout.addView(it) }.also { Utils.setMargins(requireContext(), it, 2, 0, 0, 0) }
                }
                Modifier.ModifierType.Group -> {
                    val groupModifier = modifier as ModifierGroup
                    getTitleModifierView(modifier.name)
                            .also { modifiersLayout.addView(it) }
                            .also { Utils.setMargins(requireContext(), it, 8, 0, 0, 4) }
                    getGroupModifiersView(groupModifier).also { modifiersLayout.addView(it) }
                            .also { Utils.setMargins(requireContext(), it, 18, 0, 0, 4) }
                    modifiersList.add(modifier)
                }
                Modifier.ModifierType.Counter -> {
                    getCounterModifierView(modifier as ModifierCounter)
                            .also { modifiersLayout.addView(it) }
                            .also { Utils.setMargins(requireContext(), it, 8, 8, 0, 8) }
                    modifiersList.add(modifier)
                }
                Modifier.ModifierType.Multi -> {
                    val multiModifier = modifier as ModifierMulti
                    // The group title carries the selection limit, for example "Соус(макс.2)" for
                    // a max of 2.
                    getTitleModifierView(modifier.name + "(макс." + multiModifier.max + ")")
                            .also { modifiersLayout.addView(it) }
                            .also { Utils.setMargins(requireContext(), it, 8, 0, 0, 4) }
                    getMultiModifierView(multiModifier).also { modifiersLayout.addView(it) }
                            .also { Utils.setMargins(requireContext(), it, 18, 0, 0, 4) }
                    modifiersList.add(modifier)
                }
            }
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // The result is read from the controller on each success, so a retry or reload refills
            // every field from the new data.
            dishDetails = dishDetailsController.getResult()
            toolbar?.title = dishDetails.placeName
            if (dishDetails.isAvailable) {
                // The share item shows only when the dish has sharing data, because the share
                // handler builds its text from that data.
                toolbar?.menu?.findItem(R.id.share)?.isVisible = dishDetails.sharing != null
                dishName.text = dishDetails.name
                if (dishDetails.isSpicy) {
                    iconIsSpicy.visibility = View.VISIBLE
                } else {
                    iconIsSpicy.visibility = View.GONE
                }
                addToFavorites.setImageResource(if (dishDetails.isFavorited) R.drawable.ic_add_favorites_filled else R.drawable.ic_add_favorites)
                val rating = dishDetails.rating
                // The rating arrives as a string and is parsed to compare with zero. A rating of
                // zero leaves the layout invisible, as set in onCreateView.
                if (rating.toFloat() > 0f) {
                    ratingLayout.visibility = View.VISIBLE
                    dishRating.text = rating
                }
                if (dishDetails.warningText.isNullOrBlank()) {
                    dishWarning.visibility = View.GONE
                } else {
                    dishWarning.visibility = View.VISIBLE
                    dishWarning.text = dishDetails.warningText
                }
                fillDescriptionText(dishDetails.description)
                dishWeight.text = dishDetails.weight
                // A positive discounted price becomes the main price, and the regular price is
                // shown struck through. Otherwise the old-price view becomes invisible but keeps
                // its space.
                if (dishDetails.discountedPrice > 0) {
                    dishPrice.text = "${dishDetails.discountedPrice} ₽"
                    dishOldPrice.apply {
                        text = "${dishDetails.price} ₽"
                        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        visibility = View.VISIBLE
                    }
                } else {
                    dishPrice.text = "${dishDetails.price} ₽"
                    dishOldPrice.visibility = View.INVISIBLE
                }
                if (dishDetails.discountedPrice > 0) {
                    discountLayout.visibility = View.VISIBLE
                    discountValue.text = dishDetails.discountText
                } else {
                    discountLayout.visibility = View.GONE
                }
                dishCount.text = "${dishDetails.count} шт."
                // The image adapter is set only when there are image URLs, so an empty list keeps
                // any adapter that is already there.
                if (dishDetails.dishImagesUrls.isNotEmpty()) {
                    dishImageList.adapter = DishDetailsImagesAdapter(requireContext())
                            .apply { items.addAll(dishDetails.dishImagesUrls) }
                }
                currentPhoto.text = currentPos.toString()
                maxPos = dishDetails.dishImagesUrls.size
                maxNumberPhoto.text = "/$maxPos"
                // The "current/max" photo counter is hidden only for exactly one image.
                if (maxPos == 1) {
                    countLayout.visibility = View.GONE
                }
                // The photo bar adapter is created once per view and only refreshed on later
                // loads.
                if (reviewsImagesList.adapter == null) {
                    imagesBarAdapter = ImagePhotoBarAdapter(
                            requireContext(),
                            photoBarLayout,
                            GalleryPagesUpdatableFragment.ImagesControllerType.DISH,
                            dishId)
                    reviewsImagesList.adapter = imagesBarAdapter
                }
                imagesBarAdapter?.refreshPhotoBar(requireContext())

                // Reviews are loaded separately after the details succeed. A failure there is
                // ignored, so the details stay on screen without reviews.
                val dishReviewsController = DishReviewsController()
                dishReviewsController.registerListener(object : DataLoadListener {
                    override fun onStarted(controller: BaseController<*, *>) {}

                    override fun onSucceeded(controller: BaseController<*, *>) {
                        if (isAdded) {
                            dishReviewsList.adapter = DishReviewsAdapter(requireContext(), dishReviewsController.getResult(), this@DishDetailsFragment)
                        }
                    }

                    override fun onFailed(controller: BaseController<*, *>) {}
                })
                dishReviewsController.getDishReviews(dishDetails.id)
                //Modifiers
                if (dishDetails.modifiers.isNotEmpty()) {
                    addModifiers(dishDetails.modifiers)
                    calculateDishSumWithModifiers()
                }
                displayEnergyInfo(dishDetails.energy)
                flipper.displayedChild = 1

            } else {
                // An unavailable dish gets the not-available page instead of the content, and none
                // of the views above are filled.
                flipper.displayedChild = DISH_NOT_AVAILABLE_LAYOUT
            }

            // Rebuilds the options menu after each successful load, whether or not the dish is
            // available.
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        // Before any content is shown, the error page with the controller's message replaces it.
        // Once content is visible, a failed reload shows only a toast and keeps the content.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2
            errorMessage.text = controller.errorMessage
        } else {
            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An empty list hides the whole energy section. Otherwise old rows are removed before new ones
     * are inflated, so a reload does not duplicate them.
     */
    private fun displayEnergyInfo(energyList: List<DishEnergy>) {
        if (energyList.isEmpty()) {
            energyLayout.visibility = View.GONE
            return
        }
        energyLayout.visibility = View.VISIBLE
        energyContainer.removeAllViews()
        for (item in energyList) {
            val view = layoutInflater.inflate(R.layout.item_dish_energy, energyContainer, false)
            view.findViewById<TextView>(R.id.energy_label).text = item.label
            view.findViewById<TextView>(R.id.energy_value).text = item.value
            energyContainer.addView(view)
        }
    }

    /**
     * Snaps the image list to one image after a fling and keeps the photo counter in step with it.
     */
    inner class MyScrollListener : RecyclerView.OnScrollListener() {
        private var lastDx = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Keeps the sign of the latest horizontal step to tell the scroll direction once
            // scrolling stops.
            this.lastDx = dx
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // A rightward scroll snaps to the last visible image and a leftward one to the
                // first. For example, stopping after a right scroll with positions 2 and 3 partly
                // visible snaps to position 3, and the counter shows 4 because positions are
                // zero-based.
                val endPosition: Int = if (lastDx > 0) {
                    // Right
                    (recyclerView.layoutManager as SpeedyLinearLayoutManager).findLastVisibleItemPosition()
                } else {
                    // Left
                    (recyclerView.layoutManager as SpeedyLinearLayoutManager).findFirstVisibleItemPosition()
                }
                currentPhoto.text = (endPosition + 1).toString()
                // This call reaches SpeedyLinearLayoutManager.smoothScrollToPosition, whose own
                // scroll ends in the idle state again and settles on the same position.
                recyclerView.smoothScrollToPosition(endPosition)
            }
        }
    }

    inner class SpeedyLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {

        /**
         * LinearSmoothScroller's speed is milliseconds per inch divided by screen density, and the
         * default is 25 ms per inch. SCROLL_SPEED of 150 makes the scroll six times slower; at 480
         * dpi that is 0.3125 ms per pixel, so 1080 pixels take about 337 ms.
         */
        override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
            // Scroller with a slower speed than the default one
            val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
                override fun computeScrollVectorForPosition(targetPosition: Int): PointF? =
                        this@SpeedyLinearLayoutManager.computeScrollVectorForPosition(targetPosition)

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                        SCROLL_SPEED / displayMetrics.densityDpi
            }.also { it.targetPosition = position }
            // No smooth scroll is started for position 0, so the first image is not scrolled to
            // through this method.
            if (position > 0) {
                startSmoothScroll(linearSmoothScroller)
            }
        }
    }

    companion object {

        /**
         * Milliseconds per inch for the snap scroll in SpeedyLinearLayoutManager.
         */
        private const val SCROLL_SPEED = 150f

        /**
         * Descriptions longer than this are shortened in fillDescriptionText until the user taps
         * show-all.
         */
        private const val MAX_DESCRIPTION_LENGTH = 350

        /**
         * Argument key for the dish id, written by newInstance and read in onAttach.
         */
        private const val DISH_ID = "dish_id"

        private const val LOADER = 1
        private const val COUNT = 0

        // Errors layouts
        const val DISH_NOT_AVAILABLE_LAYOUT = 3

        /**
         * Stores the id in the fragment arguments so it is restored with the fragment and read
         * again in onAttach.
         */
        fun newInstance(dishId: String): DishDetailsFragment {
            val arguments = Bundle()
            arguments.putString(DISH_ID, dishId)
            val fragment = DishDetailsFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
