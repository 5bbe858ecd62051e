/*
 * Binds each DeliveryTime's label into a row view and forwards row taps to the listener given at
 * construction. The list is only read by position and never changed here.
 */
package com.mivario.eda.checkout.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.checkout.models.DeliveryTime

class DeliveryTimesAdapter(
    val items: List<DeliveryTime>,
    val listener: OnDeliveryTimeItemSelectedListener
) : RecyclerView.Adapter<DeliveryTimesAdapter.DeliveryTimeItemViewHolder>() {
    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnDeliveryTimeItemSelectedListener {
        fun onItemClick(deliveryTime: DeliveryTime)
    }

    /**
     * It is inner so bind can reach the adapter's listener.
     */
    inner class DeliveryTimeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val time: TextView = itemView.findViewById(R.id.delivery_time)
        fun bind(item: DeliveryTime) {
            time.text = item.label
            // The click listener is reset on every bind, so a recycled row reports the item it
            // currently shows, not an earlier one.
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): DeliveryTimeItemViewHolder {
        return DeliveryTimeItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_delivery_time, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DeliveryTimeItemViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
