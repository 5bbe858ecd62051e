package com.mivario.eda.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse

class OrdersEditController : BaseController<Boolean, OrdersEditController>() {

    companion object {
        private const val CLEAR_END_POINT = "/orders/clear"
    }

    /**
     * Hides all of the user's orders from the list; the result is true for an "ok" reply.
     */
    fun clear() {
        postRequest(CLEAR_END_POINT, HashMap(), OkResponse::class.java)
    }
}
