/*
 * Shows recommended dishes as cards with an image, a name and a price. A tap on a card hands that
 * Dish to the clickListener given at construction. CartAdapter creates one of these per place card
 * and uses the click to open the dish details screen with the dish id.
 */
package com.mivario.eda.cart.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.main.GlideApp

/**
 * dishes is used as given, and the count and positions come straight from it.
 */
class CartAdditionalDishesAdapter(val context: Context, val dishes: List<Dish>, val clickListener: OnDishItemClickListener) : RecyclerView.Adapter<CartAdditionalDishesAdapter.DishItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DishItemViewHolder {
        return DishItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dish_additional, parent, false))
    }

    override fun getItemCount(): Int = dishes.size

    override fun onBindViewHolder(holder: DishItemViewHolder, position: Int) {
        holder.bind(dishes[position])
    }

    inner class DishItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var dishImage: ImageView = itemView.findViewById(R.id.dish_image)

        private var dishName: TextView = itemView.findViewById(R.id.dish_name)

        private val dishPrice: TextView = itemView.findViewById(R.id.dish_price)

        fun bind(dish: Dish) {
            // The placeholder shows while the image loads, and centerCrop fills the card, cropping
            // edges that do not fit.
            GlideApp.with(this@CartAdditionalDishesAdapter.context)
                    .load(dish.imageUrl)
                    .placeholder(R.drawable.image_loader_placeholder)
                    .centerCrop()
                    .into(dishImage)
            dishName.text = dish.name
            // The price is printed as stored, followed by the ruble sign: a price of 250 shows
            // "250 ₽".
            dishPrice.text = "${dish.price} ₽"
            // The listener is replaced on every bind, so a recycled card reports the dish it shows
            // now.
            itemView.setOnClickListener { clickListener.onClick(dish) }
        }
    }
}
