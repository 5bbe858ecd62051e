/*
 * Describes one place's share of the cart: the place, its dishes with counts and prices, and
 * recommended dishes. Gson fills them from the matching JSON keys. CartController adds up
 * getTotalSum over every place to get the cart sum.
 */
package com.mivario.eda.cart.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.place.models.Place

class PlaceCartItem {
    @SerializedName("place")
    val place = Place()

    @SerializedName("dishes")
    val dishes = ArrayList<DishCartItem>()

    @SerializedName("recommended")
    val recommended = ArrayList<Dish>()

    /**
     * Each entry is one line of the cart. The same dish id can appear on several lines, for
     * example with different modifiers.
     */
    open class DishCartItem {
        @SerializedName("count")
        var count = 0

        @SerializedName("discounted_price")
        var discountedPrice = 0

        @SerializedName("price")
        var price = 0

        @SerializedName("id")
        var id = ""

        @SerializedName("name")
        var name = ""

        @SerializedName("image_url")
        var imageUrl = ""

        @SerializedName("modifiers_text")
        var modifiersText = ""

        @SerializedName("cart_item_id")
        var cartItemId = ""

        @SerializedName("is_modifiable")
        var isModifiable = false

        @SerializedName("warning_text")
        val warningText = ""

        @SerializedName("inform_text")
        val informText = ""
    }

    /**
     * Multiplies each count by the discounted price when that is positive, and otherwise by the
     * price. Count 2 with discounted 150 and price 200 gives 300, while count 2 with discounted 0
     * gives 400.
     */
    fun getTotalSum(): Int {
        var totalSum = 0
        for (dish in dishes) {
            totalSum += if (dish.discountedPrice > 0) {
                dish.count * dish.discountedPrice
            } else {
                dish.count * dish.price
            }
        }
        return totalSum
    }
}
