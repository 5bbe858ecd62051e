/*
 * Carries the server's reply to a cart edit: the dish id, its quantity and its quantity with
 * modifiers.
 */
package com.mivario.eda.cart.models

import com.google.gson.annotations.SerializedName

class CartEditData {
    @SerializedName("dish_id")
    val dishId = ""

    @SerializedName("quantity")
    var quantity = 0
        private set

    @SerializedName("quantity_with_modifiers")
    var quantityWithModifiers = 0
        private set
}
