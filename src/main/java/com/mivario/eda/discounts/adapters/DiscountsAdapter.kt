/*
 * Shows places that have discounts in a RecyclerView. BaseAdapter holds `items` and calls
 * onCreateItemViewHolder and onBindItemViewHolder, which inflate item_discount_info and hand each
 * item, cast to PlaceDiscounts, to DiscountHolder. The holder fills in the name, the discount
 * text, two support icons and a logo loaded with Glide. Tapping a row logs an analytics event and
 * opens PlaceDetailsActivity for that place.
 */
package com.mivario.eda.discounts.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.discounts.models.PlaceDiscounts
import com.mivario.eda.main.GlideApp
import com.mivario.eda.place.PlaceDetailsActivity

class DiscountsAdapter : BaseAdapter {

    constructor(context: Context) : super(context)


    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_discount_info, parent, false)
        return DiscountHolder(itemView)
    }

    /**
     * Both casts require every entry in items to be a PlaceDiscounts and the holder to come from
     * onCreateItemViewHolder; anything else throws ClassCastException.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        val discountHolder: DiscountHolder = holder as DiscountHolder
        val item = items[position]
        discountHolder.bind(item as PlaceDiscounts)
    }

    inner class DiscountHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val placeLogo: ImageView = itemView.findViewById(R.id.place_logo)
        private val placeName: TextView = itemView.findViewById(R.id.place_name)
        private val pickupSupportImg: ImageView = itemView.findViewById(R.id.pickup_support_img)
        private val cardPaySupportImg: ImageView = itemView.findViewById(R.id.card_pay_support_img)
        private val discountText: TextView = itemView.findViewById(R.id.discount_text)

        fun bind(placeDiscounts: PlaceDiscounts) {
            placeName.text = placeDiscounts.name
            discountText.text = placeDiscounts.discounts
            // Visibility is set in both branches because holders are recycled, so an icon hidden
            // for one place would otherwise stay hidden for the next place bound to the same
            // holder.
            if (!placeDiscounts.cardPaySupport) {
                cardPaySupportImg.visibility = View.GONE
            } else {
                cardPaySupportImg.visibility = View.VISIBLE
            }

            if (!placeDiscounts.isSelfExport) {
                pickupSupportImg.visibility = View.GONE
            } else {
                pickupSupportImg.visibility = View.VISIBLE
            }

            // Uses the adapter's context, which must be non-null while binding; the placeholder is
            // shown until the logo has loaded.
            GlideApp.with(context!!).load(placeDiscounts.imageUrl).placeholder(R.drawable.image_loader_placeholder).into(placeLogo)

            // The listener is replaced on every bind, so a tap always refers to the place
            // currently bound to this row.
            itemView.setOnClickListener {
                Analytics.trackEvent("Скидки и акции", mapOf("Переход к заведению" to placeDiscounts.name)) // Аналитика. Переход на экран заведения
                // If the adapter's context is null, nothing is started; the place id is passed
                // under the "place_id" key.
                context?.startActivity(
                    Intent(this@DiscountsAdapter.context, PlaceDetailsActivity::class.java)
                        .putExtra("place_id", (placeDiscounts.id))
                )
            }
        }
    }
}
