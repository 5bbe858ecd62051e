/*
 * Binds one Place to the vertical list row, which adds a review count, a minimal order and
 * payment-method icons to what the cell holder shows. Every call resets each view's text, colour
 * or visibility from the new place, since the holder is reused across positions. The click
 * listener is also rebound each time, to the current place.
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

class PlaceItemViewHolder(
    var context: Context, itemView: View,
    var clickListener: OnPlaceItemClickListener?, val section: PlacesSection?
) : RecyclerView.ViewHolder(itemView) {

    private val transparentMask: View = itemView.findViewById(R.id.transparent_mask)
    private val placeName: TextView = itemView.findViewById(R.id.place_name)
    private val placeType: TextView = itemView.findViewById(R.id.place_type)
    private val placeRating: TextView = itemView.findViewById(R.id.place_rating)
    private val placeReviewsCount: TextView = itemView.findViewById(R.id.reviews_count)
    private val placeLogo: ImageView = itemView.findViewById(R.id.place_logo)
    private val placeMinimalOrder: TextView = itemView.findViewById(R.id.place_minimal_order)
    private val cashPaySupport: ImageView = itemView.findViewById(R.id.cash_pay_support)
    private val cardPaySupport: ImageView = itemView.findViewById(R.id.card_pay_support)
    private val qrPaySupport: ImageView = itemView.findViewById(R.id.qr_pay_support)
    private val whenOpen: TextView = itemView.findViewById(R.id.when_open)

    fun bind(place: Place) {
        // A null schedule or null isOpen is shown as closed: grey name, bold orange opening time
        // and the overlay visible. An open place shows its duty text in black, with the overlay
        // gone.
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

        // GONE takes a hidden icon out of the layout, so the remaining payment icons close up
        // instead of leaving gaps.
        cashPaySupport.visibility = if (place.cashPaySupport) View.VISIBLE
        else View.GONE
        cardPaySupport.visibility = if (place.cardPaySupport) View.VISIBLE
        else View.GONE
        qrPaySupport.visibility = if (place.qrPaySupport) View.VISIBLE
        else View.GONE

        placeName.text = place.name
        val type = place.type
        val typeRu = place.nameRu
        if (type.isNullOrEmpty() && typeRu.isNullOrEmpty()) {
            placeType.visibility = View.INVISIBLE
        } else {
            placeType.visibility = View.VISIBLE
            placeType.text = "${type ?: ""} ${typeRu ?: ""}"
        }
        placeRating.text = place.rating
        // A reviewCount of 15 is shown as "(15)".
        placeReviewsCount.text = "(${place.reviewCount})"
        // Zero or less hides the label with INVISIBLE, which keeps its space and leaves the
        // previous text set but unseen. A value of 500 shows "Мин. заказ: 500 ₽".
        if (place.minimalOrder > 0) {
            placeMinimalOrder.text = "Мин. заказ: ${place.minimalOrder} ₽"
            placeMinimalOrder.visibility = View.VISIBLE
        } else {
            placeMinimalOrder.visibility = View.INVISIBLE
        }
        // Glide shows the placeholder until the image arrives, and loading into the same ImageView
        // replaces the request left over from the previous bind.
        GlideApp.with(context)
            .load(place.imageUrl)
            .placeholder(R.drawable.image_loader_placeholder)
            .into(placeLogo)
        // Set again on each bind so the callback captures the place currently bound, not a stale
        // one from an earlier position.
        itemView.setOnClickListener {
            clickListener?.onClick(place)
        }
    }

}
