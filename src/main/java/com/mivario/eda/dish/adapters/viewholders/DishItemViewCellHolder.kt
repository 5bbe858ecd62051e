/*
 * Shows one dish as a list cell and lets the user add or remove it from the cart. bind() fills
 * every view from the Dish, takes the badge count from CartController, and wires the row tap, the
 * add tap and the long press. Each cart edit builds its own CartEditController. Its listener shows
 * the loader while the request runs, then writes the returned quantity into dish.countInCart. The
 * listener redraws the badge only while boundDishId still matches that dish, and it always calls
 * refreshCartFunction after a successful edit.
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
 * isButtonVisible decides whether the add button is wired or hidden for every bind of this holder.
 * refreshCartFunction runs after each successful add or remove, even when the cell has since been
 * rebound to another dish.
 */
class DishItemViewCellHolder(
    var context: Context,
    itemView: View,
    var clickListener: OnDishItemClickListener?,
    private val isButtonVisible: Boolean = false,
    private val isPlaceNameVisible: Boolean = true,
    val section: DishesSection?,
    private var refreshCartFunction: () -> Unit
) : RecyclerView.ViewHolder(itemView) {

    // Child indices of loaderFlipper: count view and loader
    private var COUNT = 0
    private val LOADER = 1

    private var dishImage: ImageView = itemView.findViewById(R.id.dish_image)
    private var dishName: TextView = itemView.findViewById(R.id.dish_name)
    private val dishPrice: TextView = itemView.findViewById(R.id.dish_price)
    private val dishOldPrice: TextView = itemView.findViewById(R.id.dish_old_price)
    private var placeName: TextView = itemView.findViewById(R.id.place_name)
    private val dishWarning: TextView = itemView.findViewById(R.id.dish_warning_text)
    private val discountLayout: View = itemView.findViewById(R.id.discount_layout)
    private val discountValue: TextView = itemView.findViewById(R.id.discount_value)
    private val dishCount: TextView = itemView.findViewById(R.id.dish_count)
    private var dishAddButton: ImageButton =
        itemView.findViewById(R.id.dish_add_to_cart_button)
    private var loaderFlipper: ViewFlipper =
        itemView.findViewById(R.id.loader_flipper)
    private var iconIsSpicy: ImageView =
        itemView.findViewById(R.id.icon_is_spicy)

    /** Id of the dish bound now, so a cart reply for a dish shown earlier leaves this cell alone. */
    private var boundDishId: String? = null

    /**
     * All views are set on every call, because the holder is reused for other dishes. Badge state
     * comes from CartController.getDishCount rather than dish.countInCart.
     */
    fun bind(dish: Dish) {
        boundDishId = dish.id
        // A request still running for the dish bound before must not keep the loader or a
        // disabled button on this cell.
        dishAddButton.isEnabled = true
        loaderFlipper.displayedChild = COUNT
        dishName.text = dish.name
        placeName.text = dish.placeName
        iconIsSpicy.setVisibility(if (dish.isSpicy) View.VISIBLE else View.GONE)
        if (isPlaceNameVisible)
            placeName.visibility = View.VISIBLE
        else
            placeName.visibility = View.GONE
        // A null or blank warning hides the view but keeps its space.
        showNotEmptyField(dishWarning, dish.warningText)
        var dishCount = CartController.getDishCount(dish.id)
        // For example, a count of 3 shows the badge "3" with the active icon. A count of 0 hides
        // the badge and leaves its earlier text in place.
        if (dishCount > 0) {
            this.dishCount.text = dishCount.toString()
            dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart_active))
            this.dishCount.visibility = View.VISIBLE
        } else {
            dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart))
            this.dishCount.visibility = View.INVISIBLE
        }
        // For example, price 500 with discountPrice 400 shows "400 ₽" and a struck-through "500
        // ₽". A discountPrice of 0 or less shows only the regular price.
        if (dish.discountPrice > 0) {
            discountLayout.visibility = View.VISIBLE
            discountValue.text = dish.discountText
            dishOldPrice.visibility = View.VISIBLE
            dishPrice.text = "${dish.discountPrice} ₽"
            dishOldPrice.text = "${dish.price} ₽"
            dishOldPrice.setPaintFlags(dishOldPrice.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
        } else {
            discountLayout.visibility = View.GONE
            dishOldPrice.visibility = View.GONE
            dishPrice.text = "${dish.price} ₽"
        }
        // The placeholder drawable fills the image until Glide finishes loading dish.imageUrl.
        GlideApp.with(context)
            .load(dish.imageUrl)
            .placeholder(R.drawable.image_loader_placeholder)
            .centerCrop()
            .into(dishImage)
        // A null clickListener makes the row tap do nothing.
        itemView.setOnClickListener { clickListener?.onClick(dish) }

        // Both button listeners are attached only when the button is shown, so a hidden button
        // never starts a cart request.
        if (isButtonVisible) {
            dishAddButton.setOnClickListener {
                Analytics.trackEvent(
                    "Список блюд",
                    mapOf("Элемент списка" to mapOf(
                        "Нажатие кнопки" to "Добавить блюдо"
                        ))
                )
                // A modifiable dish is sent to clickListener, the same as a row tap, instead of
                // being added directly.
                if (dish.isModifiable)
                    clickListener?.onClick(dish)
                else
                    addDishToCart(dish)
            }

            dishAddButton.setOnLongClickListener {
                // Long press removes when the dish's own countInCart or the
                // CartController.getDishCount that bind() shows in the badge is positive, as the
                // two can differ until an add or remove response sets countInCart. Returning false
                // leaves the long press unconsumed.
                if (dish.countInCart > 0 || CartController.getDishCount(dish.id) > 0) {
                    Analytics.trackEvent( "Список блюд",
                        mapOf("Элемент списка" to mapOf(
                            "Нажатие кнопки" to "Удалить блюдо"
                        ))
                    )
                    removeDishFromCart(dish)
                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }
        } else
            dishAddButton.visibility = View.GONE
    }

    /**
     * When the text is blank, the view keeps its old text and is only made invisible.
     */
    private fun showNotEmptyField(textView: TextView, text: String?) {
        if (text.isNullOrBlank())
            textView.visibility = View.INVISIBLE
        else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * Each tap creates a new controller. The listener is registered before add() runs, so
     * onStarted can switch the cell to the loader.
     */
    private fun addDishToCart(dish: Dish) {
        Utils.vibrate(context, 50)
        var cartEditController = CartEditController()
        cartEditController.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {
                dishAddButton.isEnabled = false
                loaderFlipper.displayedChild = LOADER
            }

            override fun onSucceeded(controller: BaseController<*, *>) {
                // Unregistering first makes each reply handled once by this listener.
                controller.unregisteredListener(this)
                // The quantity is stored on the Dish before the rebinding check, so that object
                // keeps the server value even when the cell now shows another dish.
                dish.countInCart = (controller.result as CartEditData).quantity
                // If the cell was rebound while the request ran, its views belong to another dish.
                // Only the cart refresh runs, and bind() has already reset the button and flipper.
                if (boundDishId != dish.id) { refreshCartFunction.invoke(); return }
                dishCount.visibility = View.VISIBLE
                dishCount.setText(dish.countInCart.toString())
                dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart_active))
                dishAddButton.isEnabled = true
                refreshCartFunction.invoke()
                // Switching back to the count child hides the loader once the badge is up to date.
                loaderFlipper.displayedChild = COUNT
            }

            // A failure changes neither countInCart nor the badge. It restores the button and
            // count view and shows controller.errorMessage in a toast.
            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                dishAddButton.isEnabled = true
                loaderFlipper.displayedChild = COUNT
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }

        })
        cartEditController.add(dish.id)
    }

    /**
     * Follows the same listener order as addDishToCart, but the badge then depends on the returned
     * quantity.
     */
    private fun removeDishFromCart(dish: Dish) {
        Utils.vibrate(context, 50)
        var cartEditController = CartEditController()
        cartEditController.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {
                dishAddButton.isEnabled = false
                loaderFlipper.displayedChild = LOADER
            }

            override fun onSucceeded(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                dish.countInCart = (controller.result as CartEditData).quantity
                if (boundDishId != dish.id) { refreshCartFunction.invoke(); return }
                // For example, going from 2 to 1 shows "1" with the active icon. Going from 1 to 0
                // hides the badge and shows the plain icon.
                if (dish.countInCart > 0) {
                    dishCount.visibility = View.VISIBLE
                    dishCount.setText(dish.countInCart.toString())
                    dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart_active))
                } else {
                    // A zero quantity hides the badge with INVISIBLE, as bind() does, so the row
                    // layout keeps its space after the last item is removed.
                    dishCount.visibility = View.INVISIBLE
                    dishAddButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_to_cart))
                }
                dishAddButton.isEnabled = true
                refreshCartFunction.invoke()
                loaderFlipper.displayedChild = COUNT
            }

            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                dishAddButton.isEnabled = true
                loaderFlipper.displayedChild = COUNT
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }

        })
        // The request starts only after the listener is in place, so onStarted reaches this cell.
        cartEditController.remove(dish.id)
    }
}
