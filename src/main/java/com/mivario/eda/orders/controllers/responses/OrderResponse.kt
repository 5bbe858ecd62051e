package com.mivario.eda.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.orders.models.Order

/**
 * Reply to cancel and done: the changed order as a list item.
 */
class OrderResponse : BaseResponse<Order>() {
    @SerializedName("response")
    var order: Order? = null
        private set

    override fun getContent(): Order? {
        return order
    }
}
