/*
 * Gson fills CartEditData from the reply's response key, and getContent returns it, which is null
 * until then.
 */
package com.mivario.eda.cart.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.cart.models.CartEditData

class CartEditResponse : BaseResponse<CartEditData>() {
    @SerializedName("response")
    var editData: CartEditData? = null
        private set

    override fun getContent(): CartEditData? {
        return editData
    }
}
