/*
 * Shows the dishes of one order as a RecyclerView list, one row per entry of items. The list is
 * held by reference, so getItemCount and binding read whatever it currently holds. Each row is
 * inflated in onCreateViewHolder and filled by DishItemViewHolder.bind with the name, optional
 * modifiers, count, an image loaded through GlideApp, the prices and the total. Tapping a row logs
 * an analytics event and opens DishDetailsActivity through fragment, with the dish id as an extra.
 */
package com.mivario.eda.orders.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.main.GlideApp
import com.mivario.eda.orders.models.OrderDetails

class OrderDishesAdapter(
    var context: Context?,
    val items: ArrayList<OrderDetails.DishItem>,
    var fragment: BaseFragment
) : RecyclerView.Adapter<OrderDishesAdapter.DishItemViewHolder>() {


    /**
     * Inflates against the parent with attachToRoot false, since RecyclerView attaches the row
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DishItemViewHolder {
        return DishItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dish_in_order_details, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(dishItemViewHolder: DishItemViewHolder, position: Int) {
        dishItemViewHolder.bind(items[position])
    }

    inner class DishItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val dishImage: ImageView = itemView.findViewById(R.id.dish_image)
        private val dishName: TextView = itemView.findViewById(R.id.dish_name)
        private val dishModifiers: TextView = itemView.findViewById(R.id.dish_modifiers)
        private val dishCount: TextView = itemView.findViewById(R.id.dish_count)
        private val dishPrice: TextView = itemView.findViewById(R.id.dish_price)
        private val dishOldPrice: TextView = itemView.findViewById(R.id.dish_old_price)
        private val dishTotalSum: TextView = itemView.findViewById(R.id.dish_sum)

        /**
         * Visibility is set in both branches of each condition because holders are recycled, so a
         * row reused from another dish never keeps a modifiers line or old price that this dish
         * lacks.
         */
        fun bind(dishItem: OrderDetails.DishItem) {
            dishName.text = dishItem.name

            if (dishItem.isModified) {
                dishModifiers.text = dishItem.getModifiersText()
                dishModifiers.visibility = View.VISIBLE
            } else
                dishModifiers.visibility = View.GONE

            dishCount.text = "${dishItem.count} шт."
            // context is force-unwrapped, so binding while it is null throws a
            // NullPointerException.
            GlideApp.with(context!!)
                .load(dishItem.imageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .into(dishImage)

            // A discountedPrice above zero counts as a discount: for price 300 and discountedPrice
            // 250 the row shows a struck-through "300 ₽" beside "250 ₽", while zero or less shows
            // only "300 ₽".
            if (dishItem.discountedPrice > 0) {
                dishOldPrice.visibility = View.VISIBLE
                dishOldPrice.text = "${dishItem.price} ₽"
                // Strike through the pre-discount price
                dishOldPrice.paintFlags = dishOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                dishPrice.text = "${dishItem.discountedPrice} ₽"
            } else {
                dishOldPrice.visibility = View.GONE
                dishPrice.text = "${dishItem.price} ₽"
            }
            dishTotalSum.text = "${dishItem.getTotalPrice()} ₽"

            setItemClickListener(dishItem)
        }

        /**
         * The listener is replaced on every bind so that it captures the dish currently shown in
         * this row.
         */
        private fun setItemClickListener(dish: OrderDetails.DishItem) {
            itemView.setOnClickListener {
                Analytics.trackEvent("Детали заказа", mapOf(
                    "Переход к блюду" to ""))

                fragment.startActivity(
                    Intent(context, DishDetailsActivity::class.java)
                        .putExtra("dish_id", dish.id)
                )
            }
        }
    }
}
