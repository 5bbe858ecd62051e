/*
 * Shows the cart as one card per place, built from each PlaceCartItem. Each card has the place
 * header, the ordered dishes in a nested CartDishesAdapter, optional recommended dishes in a
 * horizontal CartAdditionalDishesAdapter, the order total and a checkout button. Place, checkout
 * and remove clicks go to the three listeners the host sets. Removing a place first asks for
 * confirmation, then calls CartEditController.cancel with the place id. The remove listener must
 * be set before any card binds, and any dish change reported by a nested adapter rebinds every
 * card.
 */
package com.mivario.eda.cart.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.dividers.DottedDividerItemDecoration
import com.mivario.eda.base.listeners.OnCheckoutClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.base.listeners.OnRemoveItemClickListener
import com.mivario.eda.cart.controllers.CartEditController
import com.mivario.eda.cart.models.PlaceCartItem
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.main.GlideApp

/**
 * placeCartItems is read by position on each bind and kept as the caller's list, so caller edits
 * appear only after a notify call.
 */
class CartAdapter(var placeCartItems: ArrayList<PlaceCartItem>, var context: Context, var fragment: BaseFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These stay null until set. Place and checkout taps are then skipped silently, but bind
     * asserts that the remove listener is non-null.
     */
    var clickItemPlaceListener: OnPlaceItemClickListener? = null
    var clickCheckoutListener: OnCheckoutClickListener? = null
    var clickRemoveItemListener: OnRemoveItemClickListener? = null

    fun setItemPlaceClickListener(listener: OnPlaceItemClickListener) {
        clickItemPlaceListener = listener
    }

    fun setCheckoutClickListener(listener: OnCheckoutClickListener) {
        clickCheckoutListener = listener
    }

    fun setRemoveItemClickListener(listener: OnRemoveItemClickListener) {
        clickRemoveItemListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PlaceCartViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_place_cart, parent, false))
    }

    override fun getItemCount(): Int = placeCartItems.size

    override fun onBindViewHolder(placeHolder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only builds PlaceCartViewHolder, so this cast holds for every
        // position.
        val holder = placeHolder as PlaceCartViewHolder
        holder.bind(placeCartItems[position])
    }

    inner class PlaceCartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val placeName: TextView = itemView.findViewById(R.id.place_name)

        private val placeType: TextView = itemView.findViewById(R.id.place_type)

        private val placeCity: TextView = itemView.findViewById(R.id.place_city)

        private val placeLogo: ImageView = itemView.findViewById(R.id.place_logo)

        private val dishList: RecyclerView = itemView.findViewById(R.id.dish_list)

        private val additionalDishesLayout: View = itemView.findViewById(R.id.additional_dishes_layout)

        private val additionalDishesList: RecyclerView = itemView.findViewById(R.id.additional_dish_list)

        private val totalSum: TextView = itemView.findViewById(R.id.total_sum)

        val removeButton: ImageButton = itemView.findViewById(R.id.remove)

        private val checkout: Button = itemView.findViewById(R.id.checkout)

        fun bind(placeCartItem: PlaceCartItem) {
            placeName.text = placeCartItem.place.name
            // Tapping the name reuses the logo's handler, so both send the same analytics event
            // and open the place.
            placeName.setOnClickListener { placeLogo.callOnClick() }
            // Only when both fields are null or empty is the line hidden. Otherwise the missing
            // one becomes empty: type "Кафе" with nameRu null shows "Кафе " with a trailing space.
            if (placeCartItem.place.type.isNullOrEmpty() && placeCartItem.place.nameRu.isNullOrEmpty()) {
                placeType.visibility = View.GONE
            } else {
                placeType.visibility = View.VISIBLE
                placeType.text = String.format("%s %s", placeCartItem.place.type ?: "", placeCartItem.place.nameRu ?: "")
            }
            placeCity.text = placeCartItem.place.city
            placeLogo.setOnClickListener {
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to "Переход к заведению"))
                clickItemPlaceListener?.onClick(placeCartItem.place)
            }
            // Holders are recycled, so every handler is replaced on each bind to act on the place
            // bound now.
            removeButton.setOnClickListener { view ->
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to "Удалить заведение из корзины"))
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Внимание")
                builder.setMessage("Вы действительно хотите удалить?")
                // Each confirmation creates its own controller. The listener disables the remove
                // button while the request runs and re-enables it on success or failure.
                builder.setPositiveButton("Да") { dialog, which -> CartEditController()
                    .registerListener(object : DataLoadListener {
                        override fun onStarted(controller: BaseController<*, *>) {
                            removeButton.isEnabled = false
                        }

                        override fun onSucceeded(controller: BaseController<*, *>) {
                            // The listener unregisters itself before reacting, so the one-off
                            // controller keeps no reference to this holder afterwards.
                            controller.unregisteredListener(this)
                            removeButton.isEnabled = true
                            // The result is cast to Boolean, and only true is reported to the
                            // host.
                            if (controller.result as Boolean) {
                                clickRemoveItemListener?.onClick()
                            }
                        }

                        override fun onFailed(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            removeButton.isEnabled = true
                        }

                    }).cancel(placeCartItem.place.id) }
                // A null listener means "Нет" only closes the dialog.
                builder.setNegativeButton("Нет", null)
                builder.show()
            }

            GlideApp.with(this@CartAdapter.context)
                    .load(placeCartItem.place.imageUrl)
                    .placeholder(R.drawable.image_loader_placeholder)
                    .into(placeLogo)
            // A new layout manager is set on every bind, replacing the one left by the card's
            // earlier place.
            dishList.layoutManager = LinearLayoutManager(context)
            // The holder is rebound on every change, so the divider is added only once
            if (dishList.itemDecorationCount == 0) {
                dishList.addItemDecoration(DottedDividerItemDecoration(context))
            }
            // Recycled cards keep their last visibility, so both branches set it.
            if (placeCartItem.recommended.isNotEmpty()) {
                additionalDishesLayout.visibility = View.VISIBLE
                additionalDishesList.layoutManager = LinearLayoutManager(this@CartAdapter.context, LinearLayoutManager.HORIZONTAL, false)
                additionalDishesList.adapter =
                        CartAdditionalDishesAdapter(this@CartAdapter.context, placeCartItem.recommended) { dish ->
                            context.startActivity(Intent(context, DishDetailsActivity::class.java)
                                    .putExtra("dish_id", dish.id))
                        }
            } else {
                additionalDishesLayout.visibility = View.GONE
            }
            // A new dish adapter is built on each bind over this place's dishes.
            val dishesAdapter = CartDishesAdapter(placeCartItem.dishes, this@CartAdapter.context, fragment)
            // This throws if setRemoveItemClickListener was never called before the first bind.
            dishesAdapter.setRemoveItemClickListener(clickRemoveItemListener!!)
            dishesAdapter.changesListener = (object : CartDishesAdapter.OnChangesListener {
                override fun onChange(dish: PlaceCartItem.DishCartItem) {
                    // The whole list is redrawn, so the total is recomputed from getTotalSum after
                    // a dish change. This also rebuilds every nested adapter.
                    notifyDataSetChanged()
                }

            })
            dishList.adapter = dishesAdapter
            // The total comes from the item at bind time and refreshes only through the rebind
            // above.
            totalSum.text = "Сумма заказа: ${placeCartItem.getTotalSum()} ₽"
            checkout.setOnClickListener {
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to checkout.text))
                // Checkout passes only the place id, so the host resolves the dishes itself.
                clickCheckoutListener?.onClick(placeCartItem.place.id)
            }
        }
    }
}
