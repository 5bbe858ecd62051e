/*
 * Gson reads one orders page from the "response" key; getContent returns null when the key is
 * absent, and the private setter leaves filling to Gson.
 */
package com.mivario.eda.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.orders.models.OrdersListItems

class OrdersListResponse : BaseResponse<OrdersListItems>() {
    @SerializedName("response")
    var ordersListItems: OrdersListItems? = null
        private set

    override fun getContent(): OrdersListItems? {
        return ordersListItems
    }
}
