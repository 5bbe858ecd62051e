/*
 * Shows search results as grid cells, one view type for dishes and one for places. getItemViewType
 * first asks BaseAdapter for the row's type and narrows only rows it reports as ITEM, using the
 * runtime class of the entry in items. The two hooks below dispatch on that same type: one
 * inflates the matching grid layout and the other casts holder and item to match. The click
 * listeners are handed to each holder when it is built, so they should be set before the list
 * first lays out rows.
 */
package com.mivario.eda.search.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.dish.adapters.viewholders.DishItemViewCellHolder
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.place.adapters.viewholders.PlaceItemViewCellHolder
import com.mivario.eda.place.models.Place

class SearchResultAdapter(context: Context) : BaseAdapter(context) {

    /**
     * These values must not equal any type BaseAdapter returns itself, or that base row would be
     * routed to these branches.
     */
    companion object {
        const val DISH_ITEM = 3
        const val PLACE_ITEM = 4
    }

    /**
     * Read only in onCreateItemViewHolder, so holders that already exist keep the listener they
     * were built with.
     */
    private var clickItemDishListener: OnDishItemClickListener? = null
    private var clickItemPlaceListener: OnPlaceItemClickListener? = null

    fun setItemPlaceClickListener(listener: OnPlaceItemClickListener) {
        clickItemPlaceListener = listener
    }

    fun setItemDishClickListener(listener: OnDishItemClickListener) {
        clickItemDishListener = listener
    }

    /**
     * Each branch inflates a grid cell layout into parent without attaching it, since RecyclerView
     * attaches it.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            DISH_ITEM -> {
                DishItemViewCellHolder(
                    parent.context,
                    LayoutInflater.from(parent.context).inflate(R.layout.item_dish_cell_grid, parent, false),
                    clickItemDishListener,
                    false,
                    section = null
                ) {}
            }
            PLACE_ITEM -> {
                PlaceItemViewCellHolder(
                    parent.context,
                    LayoutInflater.from(parent.context).inflate(R.layout.item_place_cell_grid, parent, false),
                    clickItemPlaceListener,
                    null
                )
            }
            else -> null!!
        }
    }

    /**
     * The cast to Dish or Place matches the check in getItemViewType for the same position.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        when (viewType) {
            DISH_ITEM -> {
                (holder as DishItemViewCellHolder).bind(items[position] as Dish)
            }
            PLACE_ITEM -> {
                (holder as PlaceItemViewCellHolder).bind(items[position] as Place)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, a position the base reports as ITEM that holds a Place becomes PLACE_ITEM
        // (4). Rows of any other base type keep their base value.
        return if (super.getItemViewType(position) == ITEM) {
            val item = items[position]
            if (item is Dish) {
                DISH_ITEM
            } else if (item is Place) {
                PLACE_ITEM
            } else {
                // An ITEM row holding neither a Dish nor a Place keeps the base type.
                super.getItemViewType(position);
            }
        } else {
            super.getItemViewType(position)
        }
    }
}
