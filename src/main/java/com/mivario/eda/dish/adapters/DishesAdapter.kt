/*
 * Shows Dish items as cards, using one of four layouts chosen by itemViewType; the same layout is
 * used for every row. Each holder receives the click listener, the button flag, the optional
 * section and the cart refresh callback. The grid and stream holders also receive the place-name
 * flag. Binding casts the item at each position to Dish. addItems appends dishes and notifies only
 * the inserted range, so rows already shown are not rebound.
 */
package com.mivario.eda.dish.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.dish.adapters.viewholders.DishItemViewCellHolder
import com.mivario.eda.dish.adapters.viewholders.DishItemViewHolder
import com.mivario.eda.dish.adapters.viewholders.DishItemViewStreamHolder
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.main.models.DishesSection
import com.mivario.eda.main.models.SectionViewType

class DishesAdapter constructor(
    context: Context?,
    itemViewType: SectionViewType = SectionViewType.ListVertical,
    private var clickItemDishListener: OnDishItemClickListener?,
    private val isButtonVisible: Boolean = false,
    private val isPlaceNameVisible: Boolean = true,
    val section: DishesSection?,
    private var refreshCartFunction: () -> Unit,
) : BaseAdapter(context) {

    // Same as the primary constructor, without a section
    constructor(
        context: Context?,
        itemViewType: SectionViewType = SectionViewType.ListVertical,
        clickItemDishListener: OnDishItemClickListener?,
        isButtonVisible: Boolean = false,
        isPlaceNameVisible: Boolean = true,
        refreshCartFunction: () -> Unit,
    ) : this(
        context,
        itemViewType,
        clickItemDishListener,
        isButtonVisible,
        isPlaceNameVisible,
        null,
        refreshCartFunction
    )

    /**
     * Assigned from the constructor argument in init; because it is a var it can be changed later,
     * but holders already created keep the layout they were inflated with.
     */
    var itemViewType = SectionViewType.ListVertical

    init {
        this.itemViewType = itemViewType
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder {

        // The viewType argument is ignored; only itemViewType picks the layout. The when has no
        // else branch, so any new SectionViewType value needs a branch here.
        return when (itemViewType) {
            SectionViewType.ListVertical -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dish_cell_vertical, parent, false)

                // The vertical and horizontal lists share DishItemViewHolder and differ only in
                // layout; this holder does not get isPlaceNameVisible.
                DishItemViewHolder(
                    parent.context,
                    itemView,
                    clickItemDishListener,
                    isButtonVisible,
                    section,
                    refreshCartFunction
                )
            }
            SectionViewType.ListHorizontal -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dish_cell_horizontal, parent, false)

                DishItemViewHolder(
                    parent.context,
                    itemView,
                    clickItemDishListener,
                    isButtonVisible,
                    section,
                    refreshCartFunction
                )
            }
            SectionViewType.ListGrid -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dish_cell_grid, parent, false)

                // Grid and stream cells are the only holders that receive isPlaceNameVisible.
                DishItemViewCellHolder(
                    parent.context,
                    itemView,
                    clickItemDishListener,
                    isButtonVisible,
                    isPlaceNameVisible,
                    section,
                    refreshCartFunction
                )
            }
            SectionViewType.ListStream -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dish_cell_stream, parent, false)

                DishItemViewStreamHolder(
                    parent.context,
                    itemView,
                    clickItemDishListener,
                    isButtonVisible,
                    isPlaceNameVisible,
                    section,
                    refreshCartFunction
                )
            }
        }
    }

    /**
     * Every holder type binds a Dish; an item of another type throws ClassCastException.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        if (holder is DishItemViewHolder) {
            holder.bind(items[position] as Dish)
        } else if (holder is DishItemViewCellHolder) {
            holder.bind(items[position] as Dish)
        } else if (holder is DishItemViewStreamHolder) {
            holder.bind(items[position] as Dish)
        }
    }

    fun addItems(dishes: ArrayList<Dish>){
        items.addAll(dishes)
        // The start index is the size before the append: e.g. 10 existing items plus 5 new ones
        // gives size 15, so the range starts at 10 with count 5. An empty list notifies a
        // zero-length range.
        notifyItemRangeInserted(items.size - dishes.size, dishes.size)
    }
}
