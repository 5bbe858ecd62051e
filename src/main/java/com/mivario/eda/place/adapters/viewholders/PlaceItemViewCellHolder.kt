/*
 * Binds one Place to a horizontal or grid cell. When the place is not open it greys the name and
 * shows an overlay; it then fills in the name, type, optional rating and logo, and forwards clicks
 * on the whole cell to the listener with that place.
 */
package com.mivario.eda.place.adapters.viewholders

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.main.GlideApp
import com.mivario.eda.main.models.PlacesSection
import com.mivario.eda.place.models.Place

class PlaceItemViewCellHolder(var context: Context, itemView: View,
                              var clickListener: OnPlaceItemClickListener?, val section: PlacesSection?
) : RecyclerView.ViewHolder(itemView) {

    private val transparentMask: View = itemView.findViewById(R.id.transparent_mask)
    private val placeName: TextView = itemView.findViewById(R.id.place_name)
    private val placeType: TextView = itemView.findViewById(R.id.place_type)
    private val placeLogo: ImageView = itemView.findViewById(R.id.place_logo)
    private val whenOpen: TextView = itemView.findViewById(R.id.when_open)
    /**
     * Nullable because findViewById returns null when the inflated layout has no view with this
     * id, and in that case the rating is skipped.
     */
    private val placeRating: TextView? = itemView.findViewById(R.id.place_rating)

    fun bind(place: Place) {
        // A missing schedule or a null isOpen counts as closed. Both branches set every styled
        // property, because holders are recycled and would otherwise keep the previous place's
        // colour, typeface or overlay.
        if (place.schedule?.isOpen != true) {
            placeName.setTextColor(ContextCompat.getColor(context, R.color.shadow_gray))
            whenOpen.text = place.schedule?.whenOpen
            whenOpen.setTextColor(ContextCompat.getColor(context, R.color.orange))
            whenOpen.typeface = Typeface.DEFAULT_BOLD
            transparentMask.visibility = View.VISIBLE
        } else {
            placeName.setTextColor(Color.BLACK)
            whenOpen.text = place.schedule?.duty
            whenOpen.setTextColor(Color.BLACK)
            whenOpen.typeface = Typeface.DEFAULT
            transparentMask.visibility = View.GONE
        }
        placeName.text = place.name
        val type = place.type
        val typeRu = place.nameRu
        if (type.isNullOrEmpty() && typeRu.isNullOrEmpty()) {
            // INVISIBLE keeps the view's space, so the cell layout does not shift when the type is
            // missing.
            placeType.visibility = View.INVISIBLE
        } else {
            placeType.visibility = View.VISIBLE
            // A missing part becomes an empty string, so type "Cafe" with no nameRu shows "Cafe "
            // with a trailing space.
            placeType.text = "${type ?: ""} ${typeRu ?: ""}"
        }
        placeRating?.text = place.rating
        GlideApp.with(context)
            .load(place.imageUrl)
            .placeholder(R.drawable.image_loader_placeholder)
            .into(placeLogo)
        // Replaced on every bind, so a click reports the place shown now and not one bound earlier
        // to this recycled view.
        itemView.setOnClickListener {
            clickListener?.onClick(place)
        }
    }

}
