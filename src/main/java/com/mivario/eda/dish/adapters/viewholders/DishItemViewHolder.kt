/*
 * Binds one dish row of a RecyclerView list. bind fills in the name, place, warning, price (with
 * or without a discount), image and cart badge, using CartController's count for the badge. It
 * also wires the row and its cart button. A tap on the button either passes a modifiable dish to
 * the click listener or sends an add through a new CartEditController, and a long press sends a
 * remove. Each request's listener disables the button while it runs and stores the returned
 * quantity in dish.countInCart. It redraws the badge only while boundDishId still matches, and
 * calls refreshCartFunction after every success.
 */
package com.mivario.eda.dish.adapters.viewholders

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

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
 * context must be non-null whenever bind or a success callback runs, because drawables and Glide
 * use it with !!. When isButtonVisible is false, the cart button is hidden and gets no listeners.
 */
class DishItemViewHolder(
        var context: Context?,
        itemView: View,
        private var clickListener: OnDishItemClickListener?,
        private val isButtonVisible: Boolean = false,
        val section: DishesSection?,
        var refreshCartFunction: () -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private var dishImage: ImageView = itemView.findViewById(R.id.dish_image)
    private var dishName: TextView = itemView.findViewById(R.id.dish_name)
    private val dishPrice: TextView = itemView.findViewById(R.id.dish_price)
    private val dishOldPrice: TextView = itemView.findViewById(R.id.dish_old_price)
    private var placeName: TextView = itemView.findViewById(R.id.place_name)
    private val dishWarning: TextView = itemView.findViewById(R.id.dish_warning_text)
    private var dishAddButton: ImageButton = itemView.findViewById(R.id.dish_add_to_cart_button)
    private val dishCount: TextView = itemView.findViewById(R.id.dish_count)
    /**
     * discountLayout and discountValue are nullable, so a row layout without them skips the
     * discount badge while the prices still update.
     */
    private val discountLayout: View? = itemView.findViewById(R.id.discount_layout)
    private val discountValue: TextView? = itemView.findViewById(R.id.discount_value)
    private val iconIsSpicy: ImageView = itemView.findViewById(R.id.icon_is_spicy)

    /** Id of the dish bound now, so a cart reply for a dish shown earlier leaves this row alone. */
    private var boundDishId: String? = null

    fun bind(dish: Dish) {
        boundDishId = dish.id
        // A request still running for the dish bound before must not keep this row's button off.
        dishAddButton.isEnabled = true

        // инициализируем значение количества
        val count = CartController.getDishCount(dish.id)

        // отображаем иконку острого блюда
        iconIsSpicy.visibility = if (dish.isSpicy) View.VISIBLE else View.GONE

        // The badge comes from CartController, not dish.countInCart. A count of 3 shows "3" with
        // the active icon, while 0 hides the badge as INVISIBLE so it keeps its space.
        if (count > 0) {
            dishCount.text = count.toString()
            dishAddButton.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_add_to_cart_active))
            dishCount.visibility = View.VISIBLE
        } else {
            dishAddButton.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_add_to_cart))
            dishCount.visibility = View.INVISIBLE
        }

        // The row click is set again on each bind, so the closure passes the dish bound last.
        itemView.setOnClickListener {
            clickListener?.onClick(dish)
        }

        dishName.text = dish.name
        placeName.text = dish.placeName

        showNotEmptyField(dishWarning, dish.warningText)

        // A positive discountPrice becomes the shown price, and the regular price is struck out.
        // For example, price 500 and discountPrice 400 show "400 ₽" with "500 ₽" crossed out. Zero
        // or less shows only the regular price.
        if (dish.discountPrice > 0) {
            discountLayout?.visibility = View.VISIBLE
            discountValue?.text = dish.discountText

            dishOldPrice.visibility = View.VISIBLE
            dishPrice.text = "${dish.discountPrice} \u20BD"
            dishOldPrice.text = "${dish.price} \u20BD"
            dishOldPrice.paintFlags = dishOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        } else {

            dishOldPrice.visibility = View.GONE
            dishPrice.text = "${dish.price} \u20BD"

            discountLayout?.visibility = View.GONE
        }

        // Glide shows the placeholder until the image loads, then crops it to fill dishImage.
        GlideApp.with(context!!)
                .load(dish.imageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .centerCrop()
                .into(dishImage)

        if (isButtonVisible) {

            // These listeners are also reattached on every bind, so each refers to the current
            // dish.
            dishAddButton.setOnClickListener {

                Analytics.trackEvent("Список блюд", mapOf(
                        "Элемент списка" to mapOf(
                                "Нажатие кнопки" to "Добавить блюдо")))

                // A modifiable dish goes to clickListener instead, so the row sends no cart
                // request for it.
                if (dish.isModifiable) {
                    clickListener?.onClick(dish)
                } else {
                    addDishToCart(dish)
                }
            }

            dishAddButton.setOnLongClickListener {

                // Removal is offered when dish.countInCart or the cart count the badge shows is
                // positive. Returning false otherwise lets the long press fall through to default
                // handling.
                if (dish.countInCart > 0 || CartController.getDishCount(dish.id) > 0) {

                    Analytics.trackEvent("Список блюд", mapOf(
                            "Элемент списка" to mapOf(
                                    "Нажатие кнопки" to "Удалить блюдо")))

                    removeDishFromCart(dish)
                    return@setOnLongClickListener true
                }

                false
            }

        } else {
            // With the button gone, no tap or long-press listener is set.
            dishAddButton.visibility = View.GONE
        }
    }

    // покадываем заполненое поле, если оно содержит текст
    private fun showNotEmptyField(field: TextView, text: String?) {
        // INVISIBLE rather than GONE keeps the field's space in the layout for null, empty or
        // whitespace-only text.
        if (text.isNullOrBlank()) {
            field.visibility = View.INVISIBLE
        } else {
            field.text = text
            field.visibility = View.VISIBLE
        }
    }

    // добавляем блюдо в корзину
    private fun addDishToCart(dish: Dish) {

        // Each tap calls Utils.vibrate with 50 and builds its own controller, so listeners never
        // collect on a shared one.
        Utils.vibrate(context, 50)

        val controller = CartEditController()

        controller.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {
                // The button stays disabled while the request runs, so repeated taps cannot send
                // duplicate adds. Both onSucceeded and onFailed re-enable it, or bind does when the
                // row shows another dish by then.
                dishAddButton.isEnabled = false
            }

            override fun onSucceeded(controller: BaseController<*, *>) {
                // The listener is passed to unregisteredListener on success and on failure, ending
                // its use of this one-off controller.
                controller.unregisteredListener(this)

                // The reply's quantity is stored on the dish even if the row now shows another
                // dish. In that case the views are left alone and only refreshCartFunction runs.
                dish.countInCart = (controller.result as CartEditData).quantity
                if (boundDishId != dish.id) { refreshCartFunction(); return }
                // The badge shows the reply's quantity, for example 2 when the server reports 2,
                // rather than the old count plus one.
                dishCount.visibility = View.VISIBLE
                dishCount.text = dish.countInCart.toString()
                dishAddButton.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_add_to_cart_active))
                dishAddButton.isEnabled = true

                refreshCartFunction()
            }

            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)

                dishAddButton.isEnabled = true

                // A failure leaves the badge and dish.countInCart unchanged and briefly shows the
                // controller's errorMessage.
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }
        })

        // add runs only after the listener is registered, so onStarted and the reply reach it.
        controller.add(dish.id)
    }

    // удаляем блюдо из корзины
    private fun removeDishFromCart(dish: Dish) {

        Utils.vibrate(context, 50)

        val controller = CartEditController()

        controller.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {
                // This is the same guard as for adds: no further removals can start while this one
                // runs.
                dishAddButton.isEnabled = false
            }

            override fun onSucceeded(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)

                dish.countInCart = (controller.result as CartEditData).quantity
                // A reply for a dish this row no longer shows updates only the Dish object and the
                // cart.
                if (boundDishId != dish.id) { refreshCartFunction(); return }

                // A quantity of 0 means the dish has left the cart, so the badge hides and the
                // idle icon returns, matching what bind shows for a zero count.
                if (dish.countInCart > 0) {
                    dishCount.visibility = View.VISIBLE
                    dishCount.text = dish.countInCart.toString()
                    dishAddButton.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_add_to_cart_active))
                } else {
                    dishCount.visibility = View.INVISIBLE
                    dishAddButton.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_add_to_cart))
                }

                dishAddButton.isEnabled = true

                refreshCartFunction()
            }

            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)

                dishAddButton.isEnabled = true

                // The failure path matches the add path: the button is re-enabled and the count is
                // untouched.
                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            }
        })

        // remove is sent after registration, for the same reason as add.
        controller.remove(dish.id)
    }
}
