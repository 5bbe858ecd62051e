/*
 * Gson model of a dish in a listing that maps snake_case JSON keys onto fields; a key missing from
 * the payload leaves its empty-string, zero or false default.
 */
package com.mivario.eda.dish.models

import com.google.gson.annotations.SerializedName

class Dish {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("price")
    var price: Int = 0

    /**
     * Kept beside price as a second whole-number amount, read from discounted_price.
     */
    @SerializedName("discounted_price")
    var discountPrice: Int = 0

    @SerializedName("image_url")
    var imageUrl : String = ""

    @SerializedName("place_name")
    var placeName: String = ""

    @SerializedName("discount_text")
    var discountText: String = ""

    @SerializedName("weight")
    var weight: String = ""

    @SerializedName("count_in_cart")
    var countInCart: Int = 0

    @SerializedName("spicy")
    var isSpicy: Boolean = false

    @SerializedName("is_modifiable")
    var isModifiable: Boolean = false

    @SerializedName("description")
    var description: String = ""

    /**
     * Declared val, yet Gson fills it through reflection, so a value in the payload still replaces
     * the empty default.
     */
    @SerializedName("warning_text")
    val warningText: String = ""

    @SerializedName("inform_text")
    val informText: String = ""
}
