/*
 * Feeds a RecyclerView with a list of places, optionally preceded by one header row that shows how
 * many places there are, with the word inflected to match the count. getItemViewType marks
 * position 0 as the header only while the header flag is set. onCreateViewHolder turns that type
 * into a header holder, or picks a place-cell layout from the section view type. onBindViewHolder
 * shifts positions back by one to index into places, so the places list, the header flag and the
 * holders must all agree on that one-row offset.
 */
package com.mivario.eda.place.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.main.models.PlacesSection
import com.mivario.eda.main.models.SectionType
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.place.adapters.viewholders.PlaceItemViewCellHolder
import com.mivario.eda.place.adapters.viewholders.PlaceItemViewHolder
import com.mivario.eda.place.models.Place

class PlacesAdapter(
    var places: List<Place>,
    var context: Context?,
    var itemViewType: SectionViewType = SectionViewType.ListVertical,
    var sectionType: SectionType?,
    var section: PlacesSection?,
    var clickItemPlaceListener: OnPlaceItemClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by getItemViewType, getItemCount and onBindViewHolder; all three must see the same
     * value or adapter positions go out of step with the places list.
     */
    private var hasHeader: Boolean = false

    /**
     * Only stores the flag and notifies nothing, so call it before the list is first laid out, or
     * call a RecyclerView notify method afterwards.
     */
    fun addCountHeader(isAdded: Boolean) {
        hasHeader = isAdded
    }

    /**
     * Same as the primary constructor with section set to null, so every holder this adapter
     * creates receives no section.
     */
    constructor(
        places: List<Place>,
        context: Context?,
        itemViewType: SectionViewType = SectionViewType.ListVertical,
        sectionType: SectionType?,
        clickItemPlaceListener: OnPlaceItemClickListener?
    ) : this(places, context, itemViewType, sectionType, null, clickItemPlaceListener)

    companion object {
        // Only the difference between the two values matters: getItemViewType returns one of them,
        // and onCreateViewHolder tests for TYPE_ITEM and treats any other value as the header.
        const val TYPE_HEADER = 3
        const val TYPE_ITEM = 4
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasHeader && position == 0) TYPE_HEADER
        else TYPE_ITEM
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if (viewType == TYPE_ITEM) {
            // ListHorizontal uses the horizontal cell layout, switched to its rating variant when
            // sectionType is PlacesListByRating. ListVertical alone gets PlaceItemViewHolder, and
            // ListGrid and any other view type fall back to the grid cell layout.
            return when (itemViewType) {
                SectionViewType.ListHorizontal -> {
                    PlaceItemViewCellHolder(
                        parent.context!!, LayoutInflater.from(parent.context)
                            .inflate(
                                if (sectionType == SectionType.PlacesListByRating)
                                    R.layout.item_place_cell_horizontal_with_rating
                                else
                                        R.layout.item_place_cell_horizontal, parent, false
                            ), clickItemPlaceListener, section
                    )
                }
                SectionViewType.ListVertical -> {
                    PlaceItemViewHolder(
                        parent.context!!, LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_place_cell_vertical, parent, false),
                        clickItemPlaceListener, section
                    )
                }
                SectionViewType.ListGrid -> {
                    PlaceItemViewCellHolder(
                        parent.context!!, LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_place_cell_grid, parent, false),
                        clickItemPlaceListener, section
                    )
                }
                else -> {
                    PlaceItemViewCellHolder(
                        parent.context!!, LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_place_cell_grid, parent, false),
                        clickItemPlaceListener, section
                    )
                }
            }
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_count_header, parent, false)
            return HeaderViewHolder(view)
        }
    }

    /**
     * Adds one row for the header: 5 places with the header give 6 rows, and an empty list with
     * the header still gives 1 row showing a count of 0.
     */
    override fun getItemCount(): Int {
        if (hasHeader) return places.size + 1
        return places.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With a header, adapter position 1 maps to places[0]; position 0 only ever reaches the
        // header holder, which does not index into places.
        var npos = position
        if (hasHeader) {
            npos--
        }
        if (holder is PlaceItemViewCellHolder) {
            holder.bind(places[npos])
        } else if (holder is PlaceItemViewHolder) {
            holder.bind(places[npos])
        }
        else if (holder is HeaderViewHolder) {
            holder.bind()
        }

    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemsCount: TextView = itemView.findViewById(R.id.items_count)

        fun bind() {
            // Reads places.size at bind time, so the count reflects whatever list is assigned to
            // the adapter when this row is bound.
            itemsCount.text = "${places.size} ${getEndingString(places.size)}"
        }

        private fun getEndingString(count: Int): String {
            // Picks the Russian plural form from the last digits, with the 11..19 check first: 12
            // and 113 take the many-form, 21 ends in 1 and takes the singular, 23 takes the
            // few-form, and 0, 5 or 25 fall to the else branch.
            return when {
                count % 100 in 11..19 -> "заведений"
                count % 10 == 1 -> "заведение"
                count % 10 == 2 -> "заведения"
                count % 10 == 3 -> "заведения"
                count % 10 == 4 -> "заведения"
                else -> "заведений"
            }
        }
    }

}
