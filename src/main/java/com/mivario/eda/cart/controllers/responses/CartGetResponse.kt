/*
 * Reads the reply's response key into CartData. If that key is absent, the default empty instance
 * remains.
 */
package com.mivario.eda.cart.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.cart.models.CartData

class CartGetResponse : BaseResponse<CartData>() {
    @SerializedName("response")
    val cartData = CartData()

    override fun getContent(): CartData {
        return cartData
    }
}
