/*
 * Gson fills orderDetails from the "response" key of the order screen's reply; getContent returns
 * null when that key is missing.
 */
package com.mivario.eda.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.orders.models.OrderDetails

class OrderDetailsResponse : BaseResponse<OrderDetails>() {
    @SerializedName("response")
    var orderDetails: OrderDetails? = null
        private set

    override fun getContent(): OrderDetails? {
        return orderDetails
    }
}
