/*
 * Holds the cart as a list of per-place groups, plus a notice message.
 */
package com.mivario.eda.cart.models

import com.google.gson.annotations.SerializedName

class CartData {
    @SerializedName("items")
    val placesCart = ArrayList<PlaceCartItem>()

    @SerializedName("notice_message")
    val notice = ""
}
