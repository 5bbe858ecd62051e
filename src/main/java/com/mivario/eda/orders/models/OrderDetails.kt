/*
 * The order screen's model: everything Order has plus the update date, payment method, discount
 * sum and the dishes, each priced by DishItem.
 */
package com.mivario.eda.orders.models

import com.google.gson.annotations.SerializedName

class OrderDetails : Order() {
    @SerializedName("update_date")
    val updateDate: String = ""

    /**
     * "online", "card" or "qr"; anything else is cash.
     */
    @SerializedName("pay_method")
    val payMethod: String = ""

    @SerializedName("order_discount_sum")
    val orderDiscountSum: Int = 0

    /**
     * An empty list when the reply has no dishes.
     */
    @SerializedName("dishes")
    val dishItems = ArrayList<DishItem>()

    class DishItem {
        @SerializedName("id")
        val id: String = ""

        @SerializedName("name")
        val name: String = ""

        @SerializedName("image_url")
        val imageUrl: String = ""

        @SerializedName("count")
        val count: Int = 0

        @SerializedName("price")
        val price: Int = 0

        @SerializedName("discounted_price")
        val discountedPrice: Int = 0

        // Private so callers go through getModifiersText, which turns a null from the reply into
        // an empty string.
        @SerializedName("modifiers_text")
        private val modifiersText: String? = ""

        val isModified: Boolean
            get() = !modifiersText.isNullOrEmpty()

        fun getModifiersText(): String {
            return modifiersText ?: ""
        }

        /**
         * Count times the discounted price when it is above zero, otherwise times the price.
         */
        fun getTotalPrice(): Int {
            // Count 2, price 300, discounted 250 gives 500; with discounted 0 it gives 600.
            return count * (if (discountedPrice > 0) discountedPrice else price)
        }
    }
}
