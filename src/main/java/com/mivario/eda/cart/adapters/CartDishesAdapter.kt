/*
 * Shows the dishes of one cart as RecyclerView rows, with a name, optional modifiers and warning,
 * an image, prices and a line total, plus plus and minus buttons. Each button tap creates a new
 * CartEditController and registers a DataLoadListener. That listener disables the button while the
 * request runs. On success it writes the count returned by the server back into the shared item,
 * rebinds every row and tells the listeners; on failure it shows a toast with the controller's
 * error message. The adapter mutates dishCartItems in place, and binding needs a non-null context.
 */
package com.mivario.eda.cart.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.listeners.OnRemoveItemClickListener
import com.mivario.eda.cart.controllers.CartEditController
import com.mivario.eda.cart.models.CartEditData
import com.mivario.eda.cart.models.PlaceCartItem
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.main.GlideApp

/**
 * dishCartItems is the list object passed in by the caller, so the remove() call on a zero count
 * changes that object as well as what this adapter shows.
 */
class CartDishesAdapter(var dishCartItems: ArrayList<PlaceCartItem.DishCartItem>,
                        var context: Context?,
                        var fragment: BaseFragment) : RecyclerView.Adapter<CartDishesAdapter.CartDishItemViewHolder>() {

    /**
     * Told of each count change after a successful add or remove; not called when the last item is
     * taken out of the list.
     */
    var changesListener: OnChangesListener? = null
    /**
     * Called with no arguments, and only after a successful removal has left dishCartItems empty.
     */
    var clickRemoveItemListener: OnRemoveItemClickListener? = null

    /**
     * Has the same effect as assigning clickRemoveItemListener directly.
     */
    fun setRemoveItemClickListener(listener: OnRemoveItemClickListener) {
        this.clickRemoveItemListener = listener
    }

    /**
     * Looks up the row's child views once, when the holder is created, so that each later bind
     * only updates them.
     */
    inner class CartDishItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dishImage: ImageView = itemView.findViewById(R.id.dish_image)
        private val dishName: TextView = itemView.findViewById(R.id.dish_name)
        private val dishModifiers: TextView = itemView.findViewById(R.id.dish_modifiers)
        private val dishWarning: TextView = itemView.findViewById(R.id.dish_warning_text)
        val dishRemoveButton = itemView.findViewById<ImageButton>(R.id.dish_remove_button)
        val dishAddButton = itemView.findViewById<ImageButton>(R.id.dish_add_button)
        private val dishCount: TextView = itemView.findViewById(R.id.dish_count)
        private val dishPrice: TextView = itemView.findViewById(R.id.dish_price)
        private val dishOldPrice: TextView = itemView.findViewById(R.id.dish_old_price)
        private val dishTotalSum: TextView = itemView.findViewById(R.id.dish_sum)

        /**
         * Sets every visibility in both branches and assigns new click listeners on every call, so
         * a recycled row keeps no state or item from its previous position.
         */
        fun bind(dishCartItem: PlaceCartItem.DishCartItem) {
            dishName.text = dishCartItem.name

            if (dishCartItem.isModifiable) {
                dishModifiers.text = dishCartItem.modifiersText
                dishModifiers.visibility = View.VISIBLE
            } else
                dishModifiers.visibility = View.GONE

            // isNullOrBlank treats null, empty and whitespace-only text alike, so the warning line
            // is hidden in all three cases.
            if (dishCartItem.warningText.isNullOrBlank())
                dishWarning.visibility = View.GONE
            else {
                dishWarning.visibility = View.VISIBLE
                dishWarning.text = dishCartItem.warningText
            }

            dishCount.text = dishCartItem.count.toString()

            // The !! throws if the adapter was built with a null context.
            GlideApp.with(context!!)
                    .load(dishCartItem.imageUrl)
                    .placeholder(R.drawable.image_loader_placeholder)
                    .centerCrop()
                    .into(dishImage)
            dishImage.setOnClickListener {
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to "Переход к блюду"))
                fragment.startActivity(Intent(context, DishDetailsActivity::class.java).putExtra("dish_id", dishCartItem.id))
            }

            // A discountedPrice above zero selects the discounted display. For example, price 300,
            // discountedPrice 250 and count 2 show a struck-through "300 ₽", then "250 ₽", with a
            // total of "500 ₽". A discountedPrice of zero or less gives "300 ₽" and a total of
            // "600 ₽".
            if (dishCartItem.discountedPrice > 0) {
                dishOldPrice.visibility = View.VISIBLE
                dishOldPrice.text = "${dishCartItem.price} ₽"
                dishOldPrice.paintFlags = dishOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                dishPrice.text = "${dishCartItem.discountedPrice} ₽"
                dishTotalSum.text = "${dishCartItem.discountedPrice * dishCartItem.count} ₽"
            } else {
                dishOldPrice.visibility = View.GONE
                dishPrice.text = "${dishCartItem.price} ₽"
                dishTotalSum.text = "${dishCartItem.price * dishCartItem.count} ₽"
            }

            // The button is disabled in onStarted, so it cannot be tapped again until this request
            // either succeeds or fails.
            dishAddButton.setOnClickListener {
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to "Добавить блюдо"))
                CartEditController()
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                dishAddButton.isEnabled = false
                            }

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                // Unregistering on both success and failure means the controller
                                // stops referencing this listener, which captures the row's views
                                // and item.
                                controller.unregisteredListener(this)
                                dishAddButton.isEnabled = true
                                // The server's value replaces the count instead of being
                                // incremented locally. Modifiable dishes take
                                // quantityWithModifiers, and all other dishes take quantity.
                                if (dishCartItem.isModifiable)
                                    dishCartItem.count = (controller.result as CartEditData).quantityWithModifiers
                                else
                                    dishCartItem.count = (controller.result as CartEditData).quantity
                                // Rebinds all rows rather than only this one.
                                notifyDataSetChanged()
                                changesListener?.onChange(dishCartItem)
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                dishAddButton.isEnabled = true
                                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                            }

                        })
                        .add(dishCartItem.cartItemId)
            }

            // Follows the same pattern as the add button, but a resulting count of zero also takes
            // the item out of the list.
            dishRemoveButton.setOnClickListener {
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to "Удалить блюдо"))
                CartEditController()
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                dishRemoveButton.isEnabled = false
                            }

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                dishRemoveButton.isEnabled = true
                                if (dishCartItem.isModifiable)
                                    dishCartItem.count = (controller.result as CartEditData).quantityWithModifiers
                                else
                                    dishCartItem.count = (controller.result as CartEditData).quantity
                                // For example, if the only item has count 1 and the server returns
                                // 0, the item is removed. The list size becomes 0, so
                                // clickRemoveItemListener fires and changesListener does not. With
                                // other items left in the list, changesListener fires instead.
                                if (dishCartItem.count == 0) {
                                    dishCartItems.remove(dishCartItem)
                                    if (dishCartItems.size == 0) clickRemoveItemListener?.onClick()
                                    else changesListener?.onChange(dishCartItem)
                                } else {
                                    changesListener?.onChange(dishCartItem)
                                }
                                // Runs after the removal, so getItemCount already reports the
                                // shorter list when the rows are rebuilt.
                                notifyDataSetChanged()
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                dishRemoveButton.isEnabled = true
                                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                            }

                        })
                        .remove(dishCartItem.cartItemId)
            }
        }

    }

    /**
     * Inflates with attachToRoot set to false because the RecyclerView adds the row to the parent
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartDishesAdapter.CartDishItemViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dish_place_cart, parent, false)
        return CartDishItemViewHolder(view)
    }

    /**
     * Reads the size live from the shared list, so it reflects removals made in the remove
     * callback.
     */
    override fun getItemCount() = dishCartItems.size

    override fun onBindViewHolder(placeHolder: CartDishesAdapter.CartDishItemViewHolder, position: Int) {
        placeHolder.bind(dishCartItems[position])
    }

    /**
     * Receives the item whose count just changed, after the new count has been written into it.
     */
    interface OnChangesListener {
        fun onChange(dishCart: PlaceCartItem.DishCartItem)
    }
}
