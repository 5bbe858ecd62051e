package com.mivario.eda.orders.models

import com.google.gson.annotations.SerializedName

class OrdersListItems {
    @SerializedName("orders")
    val orders: List<Order>? = null

    /**
     * Number of orders the server has for the request; paging goes on while fewer are loaded.
     */
    @SerializedName("total")
    val total: Int = 0
}
