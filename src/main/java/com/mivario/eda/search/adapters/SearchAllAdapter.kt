/*
 * Shows a single list that mixes places, dishes, text dividers and button dividers, all held in
 * one untyped items list. getItemViewType maps each item's runtime class to a view type constant,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts the item
 * back to its class. The place and dish click listeners are handed to holders when they are
 * created. The show-all listener is read only when a button is clicked. A button divider opens all
 * places or all dishes depending on the item placed directly before it.
 */
package com.mivario.eda.search.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.base.listeners.OnShowAllResultClickListener
import com.mivario.eda.dish.adapters.viewholders.DishItemViewCellHolder
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.place.adapters.viewholders.PlaceItemViewCellHolder
import com.mivario.eda.place.models.Place

class SearchAllAdapter(var context: Context?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These are the view type values that getItemViewType returns and that onCreateViewHolder
         * and onBindViewHolder switch on, so they must stay distinct.
         */
        const val PLACE_ITEM = 0
        const val DISH_ITEM = 1
        const val DIVIDER_TEXT_ITEM = 2
        const val DIVIDER_BUTTON_ITEM = 3
    }

    /**
     * Must hold only Place, Dish, DividerTextItem or DividerButtonItem instances, because each
     * row's layout is chosen by the item's class.
     */
    var items: ArrayList<Any> = ArrayList()
    /**
     * This listener and the dish listener are copied into each holder when it is created, so
     * setting one later does not reach holders that already exist.
     */
    var clickItemPlaceListener: OnPlaceItemClickListener? = null
    var clickItemDishListener: OnDishItemClickListener? = null
    /**
     * Read at click time by DividerButtonItemViewHolder, so it can be set at any time.
     */
    var clickShowAllResults: OnShowAllResultClickListener? = null

    fun setItemPlaceClickListener(listener: OnPlaceItemClickListener) {
        clickItemPlaceListener = listener
    }

    fun setItemDishClickListener(listener: OnDishItemClickListener) {
        clickItemDishListener = listener
    }

    fun setShowAllResultsClickListener(listener: OnShowAllResultClickListener) {
        clickShowAllResults = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            PLACE_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_place_cell_grid, parent, false)
                return PlaceItemViewCellHolder(parent.context, view, clickItemPlaceListener, null)
            }
            DISH_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dish_cell_grid, parent, false)
                return DishItemViewCellHolder(parent.context, view, clickItemDishListener, false, false, null) {}
            }
            DIVIDER_TEXT_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_divider_text, parent, false)
                return DividerTextItemViewHolder(view)
            }
            DIVIDER_BUTTON_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_divider_button, parent, false)
                return DividerButtonItemViewHolder(view)
            }
        }
        return null!!
    }

    override fun getItemViewType(position: Int): Int {
        // Both divider classes are open, so a subclass of DividerTextItem or DividerButtonItem
        // still gets its parent's view type.
        return when (items[position]) {
            is Place -> PLACE_ITEM
            is Dish -> DISH_ITEM
            is DividerTextItem -> DIVIDER_TEXT_ITEM
            is DividerButtonItem -> DIVIDER_BUTTON_ITEM
            else -> -1
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView set the holder's view type from getItemViewType for this same item, so each
        // cast below matches the item's class.
        when (viewHolder.itemViewType) {
            PLACE_ITEM -> (viewHolder as PlaceItemViewCellHolder).bind(items[position] as Place)
            DISH_ITEM -> (viewHolder as DishItemViewCellHolder).bind(items[position] as Dish)
            DIVIDER_TEXT_ITEM -> (viewHolder as DividerTextItemViewHolder).bind(items[position] as DividerTextItem)
            DIVIDER_BUTTON_ITEM -> (viewHolder as DividerButtonItemViewHolder).bind(items[position] as DividerButtonItem)
        }
    }

    /**
     * A plain title holder that marks a section heading within items.
     */
    open class DividerTextItem(var title: String)

    inner class DividerTextItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val dividerText: TextView = itemView.findViewById(R.id.divider_text)

        fun bind(dividerTextItem: DividerTextItem) {
            dividerText.text = dividerTextItem.title
        }

    }

    open class DividerButtonItem(var title: String)

    /**
     * An inner class, so the click handler can read the adapter's current items and
     * clickShowAllResults.
     */
    inner class DividerButtonItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val dividerButton: TextView = itemView.findViewById(R.id.divider_button)

        /**
         * For example, with items [text divider, Place, Place, button], the button sits at
         * position 3, position 2 holds a Place, and the click calls showAllPlacesResults.
         */
        fun bind(dividerButtonItem: DividerButtonItem) {
            dividerButton.text = dividerButtonItem.title
            // Items must place a Place or Dish directly before each button. If the item before is
            // neither, or there is none (a button at position 0, or a position not known yet after
            // the list was replaced), the click does nothing.
            dividerButton.setOnClickListener {
                // The item just before the button decides which result list to open
                when (val obj = items.getOrNull(adapterPosition-1)) {
                    is Place -> {
                        val map = mapOf("Результаты поиска" to mapOf("Нажатие кнопки" to "Показать все заведения"))
                        Analytics.trackEvent("Поиск", map)
                        // If no show-all listener has been set, only the analytics event is sent.
                        clickShowAllResults?.showAllPlacesResults()
                    }
                    is Dish -> {
                        val map = mapOf("Результаты поиска" to mapOf("Нажатие кнопки" to "Показать все блюда"))
                        Analytics.trackEvent("Поиск", map)
                        clickShowAllResults?.showAllDishesResults()
                    }
                }
            }
        }

    }

}
