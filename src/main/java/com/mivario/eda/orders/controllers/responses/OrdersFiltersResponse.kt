package com.mivario.eda.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.orders.models.OrdersFilter

/**
 * Reply of both filter requests (by place and by date).
 */
class OrdersFiltersResponse : BaseResponse<ArrayList<OrdersFilter>>() {
    @SerializedName("response")
    val filters: ArrayList<OrdersFilter> = ArrayList()

    override fun getContent(): ArrayList<OrdersFilter> {
        return filters
    }
}
