/*
 * Holds the card list that Gson reads from the JSON key "response" and returns it as BaseResponse
 * content; the list defaults to empty.
 */
package com.mivario.eda.payment.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.payment.models.PaymentCard

class PaymentCardsResponse : BaseResponse<ArrayList<PaymentCard>>() {
    @SerializedName("response")
    var response: ArrayList<PaymentCard> = arrayListOf()
    override fun getContent(): ArrayList<PaymentCard> {
        return response
    }
}
