/*
 * Shows a list of Cuisine items in a RecyclerView, each row holding the cuisine name and an image
 * loaded through Glide. One adapter-wide itemViewType picks the layout for every row.
 * onBindViewHolder passes the cuisine at each position to the holder, and the holder reports taps
 * to the optional click listener. The context must be non-null by the time rows bind, because it
 * is unwrapped for the image request.
 */
package com.mivario.eda.cuisines.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.listeners.OnCuisineItemClickListener
import com.mivario.eda.cuisines.models.Cuisine
import com.mivario.eda.main.GlideApp
import com.mivario.eda.main.models.SectionViewType

import java.util.ArrayList

class CuisinesAdapter(
    var cuisines: ArrayList<Cuisine>,
    var itemViewType: SectionViewType,
    var context: Context?,
    var clickListener: OnCuisineItemClickListener?,
) : RecyclerView.Adapter<CuisinesAdapter.CuisineItemViewHolder>() {

    inner class CuisineItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var image: ImageView = itemView.findViewById(R.id.image)

        fun bind(cuisine: Cuisine) {
            title.text = cuisine.name

            // The placeholder shows until the image has loaded, and centerCrop scales the image to
            // fill the view.
            GlideApp.with(context!!)
                .load(cuisine.imageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .centerCrop()
                .into(image)

            // The listener is set again on every bind, so a recycled view reports the cuisine it
            // currently shows.
            itemView.setOnClickListener {
                clickListener?.let { it.onClick(cuisine) }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): CuisineItemViewHolder {

        // The viewType argument is not used, so all rows share the layout chosen by itemViewType.
        // Grid, vertical and stream sections all get the grid cell.
        return when (itemViewType) {
            SectionViewType.ListGrid,
            SectionViewType.ListVertical,
            SectionViewType.ListStream,
            -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_cuisine_cell_grid, parent, false,
                )
                CuisineItemViewHolder(view)
            }
            SectionViewType.ListHorizontal -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_cuisine_cell_horizontal, parent, false,
                )
                CuisineItemViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return cuisines.size
    }

    override fun onBindViewHolder(holder: CuisineItemViewHolder, position: Int) {
        val item = cuisines[position]
        holder.bind(item)
    }
}
