/*
 * Shows one dish as a row in a RecyclerView and lets the user add it to the cart by tap or remove
 * one by long-press without leaving the list. bind fills the row's views from a Dish and the cart
 * counts held by CartController, then sets the click listeners for that dish. addDishToCart and
 * removeDishFromCart each start a CartEditController request whose listener switches the row to a
 * loader, then writes the returned quantity back into the dish and the row. Because rows are
 * recycled, bind records the bound dish id, and replies for a dish no longer shown leave this
 * row's views alone and only refresh the cart.
 */
package com.mivario.eda.dish.adapters.viewholders

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.Utils
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.cart.controllers.CartController
import com.mivario.eda.cart.controllers.CartEditController
import com.mivario.eda.cart.models.CartEditData
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.main.GlideApp
import com.mivario.eda.main.models.DishesSection

/**
 * refreshCartFunction is called after every successful add or remove, including replies for a dish
 * this row no longer shows, so the screen's cart summary stays current either way.
 */
class DishItemViewStreamHolder(
    var context: Context,
    itemView: View,
    var clickListener: OnDishItemClickListener?,
    private val isButtonVisible: Boolean = false,
    private val isPlaceNameVisible: Boolean = true,
    val section: DishesSection?,
    private var refreshCartFunction: () -> Unit,
) : RecyclerView.ViewHolder(itemView) {

    private var dishImage: ImageView
    private var dishName: TextView
    private val dishPrice: TextView
    private val dishOldPrice: TextView
    private var placeName: TextView
    private val discountLayout: View
    private val discountValue: TextView
    private val dishCount: TextView
    private var dishAddButton: ImageButton
    /**
     * Holds two children: the count badge at COUNT and a progress view at LOADER, swapped while a
     * cart request runs.
     */
    private var loaderFlipper: ViewFlipper

    private var dishDescription: TextView
    private var dishWeight: TextView
    private val dishWarning: TextView
    private var iconIsSpicy: ImageView

    // Child indexes in loaderFlipper
    private val LOADER = 1
    private var COUNT = 0

    /** Id of the dish bound now, so a cart reply for a dish shown earlier leaves this row alone. */
    private var boundDishId: String? = null

    /**
     * Views are looked up once per holder and reused by every later bind of a recycled row.
     */
    init {
        dishImage = itemView.findViewById(R.id.dish_image)
        dishName = itemView.findViewById(R.id.dish_name)
        dishPrice = itemView.findViewById(R.id.dish_price)
        dishOldPrice = itemView.findViewById(R.id.dish_old_price)
        placeName = itemView.findViewById(R.id.place_name)
        discountLayout = itemView.findViewById(R.id.discount_layout)
        discountValue = itemView.findViewById(R.id.discount_value)
        dishCount = itemView.findViewById(R.id.dish_count)
        dishAddButton = itemView.findViewById(R.id.dish_add_to_cart_button)
        loaderFlipper = itemView.findViewById(R.id.loader_flipper)

        dishDescription = itemView.findViewById(R.id.description)
        dishWeight = itemView.findViewById(R.id.dish_weight)
        dishWarning = itemView.findViewById(R.id.dish_warning_text)
        iconIsSpicy = itemView.findViewById(R.id.icon_is_spicy)
    }

    fun bind(dish: Dish) {
        // Set first, so any cart reply arriving after this point is compared against the new dish.
        boundDishId = dish.id
        // A request still running for the dish bound before must not keep the loader or a
        // disabled button on this row.
        dishAddButton.isEnabled = true
        loaderFlipper.displayedChild = COUNT
        dishName.text = dish.name
        iconIsSpicy.visibility = if (dish.isSpicy) View.VISIBLE else View.GONE

        // Each call sets visibility both ways, so a recycled row never keeps a field shown or
        // hidden for the previous dish.
        showNotEmptyField(placeName, dish.placeName)
        showNotEmptyField(dishDescription, dish.description)
        showNotEmptyField(dishWeight, dish.weight)
        showNotEmptyField(dishWarning, dish.warningText)

        // Hides the place name when the list does not show place names; otherwise the visibility
        // set by showNotEmptyField just above stays, so an empty place name stays hidden.
        if (!isPlaceNameVisible) placeName.visibility = View.GONE

        // The badge count comes from CartController, while dish.countInCart is set by the add and
        // remove results; the two can differ until an add or remove succeeds and updates the
        // dish, so the long-press check below reads both.
        val dishCountInCart = CartController.getDishCount(dish.id)
        // For example, with 3 of this dish in the cart the badge reads "3" and the active icon
        // shows; with 0 the plain icon shows and the badge is hidden.
        if (dishCountInCart > 0) {
            dishCount.text = dishCountInCart.toString()
            dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart_active))
            dishCount.visibility = View.VISIBLE
        } else {
            dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart))
            // INVISIBLE keeps the badge's space in the layout here, as a successful removal does.
            dishCount.visibility = View.INVISIBLE
        }

        // A discount is shown only when discountPrice is positive; with price 300 and
        // discountPrice 250, the row shows "250 ₽" and a struck-through "300 ₽".
        if (dish.discountPrice > 0) {
            discountLayout.visibility = View.VISIBLE
            discountValue.text = dish.discountText
            dishOldPrice.visibility = View.VISIBLE
            dishPrice.text = "${dish.discountPrice} ₽"
            dishOldPrice.text = "${dish.price} ₽"
            // The strike flag is OR'd into the existing paint flags, so other flags on the view
            // are kept.
            dishOldPrice.paintFlags = dishOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            discountLayout.visibility = View.GONE
            dishOldPrice.visibility = View.GONE
            dishPrice.text = "${dish.price} ₽"
        }

        // Glide shows the placeholder until the image loads, and a new request into the same
        // ImageView replaces the one made for the dish bound before.
        GlideApp.with(context)
            .load(dish.imageUrl)
            .placeholder(R.drawable.image_loader_placeholder)
            .centerCrop()
            .into(dishImage)

        // Listeners are set again on each bind so their closures capture the dish bound now, not
        // one from an earlier bind.
        itemView.setOnClickListener {
            clickListener?.onClick(dish)
        }

        if (isButtonVisible) {
            dishAddButton.setOnClickListener {

                Analytics.trackEvent(
                    eventCategory = "Список блюд",
                    eventContent = mapOf("Элемент списка" to mapOf("Нажатие кнопки" to "Добавить блюдо")),
                )

                // Dishes with options go through the same click handler as a row tap instead of
                // being added directly, since the add request sends only the dish id.
                if (dish.isModifiable) {
                    clickListener?.onClick(dish)
                } else {
                    addDishToCart(dish)
                }
            }

            // Returns true to consume the long-press only when a removal starts; false lets the
            // system handle the press as usual.
            dishAddButton.setOnLongClickListener {
                if (dish.countInCart > 0 || CartController.getDishCount(dish.id) > 0) {
                    Analytics.trackEvent(
                        eventCategory = "Список блюд",
                        eventContent = mapOf("Элемент списка" to mapOf("Нажатие кнопки" to "Удалить блюдо")),
                    )

                    removeDishFromCart(dish)
                    true
                } else {
                    false
                }
            }

        } else {
            // The holder's flag is fixed at construction, so every row built by this holder hides
            // the button.
            dishAddButton.visibility = View.GONE
        }
    }

    /**
     * A null, empty or whitespace-only text hides the field; otherwise the text is shown.
     */
    private fun showNotEmptyField(field: TextView, fieldText: String?) {
        if (fieldText.isNullOrBlank()) {
            field.visibility = View.GONE
        } else {
            field.text = fieldText
            field.visibility = View.VISIBLE
        }
    }

    private fun addDishToCart(dish: Dish) {
        // A short 50 ms vibration confirms the tap before the request starts.
        Utils.vibrate(context, 50L)
        // A new controller is made for each tap, and the listener is registered before add runs so
        // onStarted can switch the row to the loader.
        CartEditController().registerListener(
            object : DataLoadListener {
                override fun onStarted(sender: BaseController<*, *>) {
                    dishAddButton.isEnabled = false
                    loaderFlipper.displayedChild = LOADER
                }

                override fun onSucceeded(sender: BaseController<*, *>) {
                    // Unregistering drops the controller's hold on this listener, and through it
                    // on the holder, once the reply has arrived.
                    sender.unregisteredListener(this)

                    // The dish object is updated even if the row was rebound, so the model keeps
                    // the quantity the server returned.
                    dish.countInCart = (sender.result as CartEditData).quantity
                    // When the row now shows another dish, only the cart refresh runs and the new
                    // dish's views stay untouched.
                    if (boundDishId != dish.id) { refreshCartFunction(); return }
                    dishCount.visibility = View.VISIBLE
                    dishCount.text = dish.countInCart.toString()
                    dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart_active))
                    dishAddButton.isEnabled = true

                    // The cart is refreshed before the flipper returns to the count, so the loader
                    // stays up until the refresh call returns.
                    refreshCartFunction()
                    loaderFlipper.displayedChild = COUNT
                }

                // On failure the button and badge come back and the controller's errorMessage is
                // shown as a short toast, with no change to the dish.
                override fun onFailed(sender: BaseController<*, *>) {
                    sender.unregisteredListener(this)
                    dishAddButton.isEnabled = true
                    loaderFlipper.displayedChild = COUNT

                    Toast.makeText(context, sender.errorMessage, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        ).add(dish.id)
    }

    /**
     * Mirrors addDishToCart, except that the icon and badge after success depend on the quantity
     * left.
     */
    private fun removeDishFromCart(dish: Dish) {
        Utils.vibrate(context, 50L)
        CartEditController().registerListener(
            object : DataLoadListener {
                override fun onStarted(sender: BaseController<*, *>) {
                    dishAddButton.isEnabled = false
                    loaderFlipper.displayedChild = LOADER
                }

                override fun onSucceeded(sender: BaseController<*, *>) {
                    sender.unregisteredListener(this)
                    dish.countInCart = (sender.result as CartEditData).quantity
                    if (boundDishId != dish.id) { refreshCartFunction(); return }

                    // For example, 2 going to 1 shows "1" with the active icon; 1 going to 0 hides
                    // the badge with INVISIBLE and restores the plain icon.
                    if (dish.countInCart > 0) {
                        dishCount.visibility = View.VISIBLE
                        dishCount.text = dish.countInCart.toString()
                        dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart_active))
                    } else {
                        dishCount.visibility = View.INVISIBLE
                        dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart))
                    }

                    dishAddButton.isEnabled = true

                    refreshCartFunction()
                    loaderFlipper.displayedChild = COUNT
                }

                override fun onFailed(sender: BaseController<*, *>) {
                    sender.unregisteredListener(this)
                    dishAddButton.isEnabled = true
                    loaderFlipper.displayedChild = COUNT

                    Toast.makeText(context, sender.errorMessage, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        ).remove(dish.id)
    }
}
