/*
 * Maps the reply's "response" field to a CheckoutPrepare and returns it from getContent; it stays
 * null when the reply lacks that field.
 */
package com.mivario.eda.checkout.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.checkout.models.CheckoutPrepare

class CheckoutPrepareResponse : BaseResponse<CheckoutPrepare>() {

    @SerializedName("response")
    val checkoutPrepare: CheckoutPrepare? = null

    override fun getContent(): CheckoutPrepare? =
        checkoutPrepare

}
