/*
 * Maps the reply's "response" field to a CheckoutResultData; getContent returns that object, or
 * null if the field was absent or null.
 */
package com.mivario.eda.checkout.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.checkout.models.CheckoutResultData

class CheckoutResultResponse : BaseResponse<CheckoutResultData>() {

    @SerializedName("response")
    val checkoutResultData: CheckoutResultData? = null

    override fun getContent(): CheckoutResultData? =
        checkoutResultData

}
