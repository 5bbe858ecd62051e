/*
 * Fetches one page of the orders list filtered by status, place and date, starting at offset;
 * getResult yields an empty OrdersListItems instead of null.
 */
package com.mivario.eda.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.orders.controllers.responses.OrdersListResponse
import com.mivario.eda.orders.models.OrdersListItems

class OrdersListController : BaseController<OrdersListItems, OrdersListController>() {

    companion object {
        private const val END_POINT = "/orders/list/?status=%s&place=%s&date=%s&offset=%s"
    }

    /**
     * Values are not URL-encoded; a null filter id is sent as the text "null".
     */
    fun getOrdersList(status: String?, placeFilterId: String?, dateFilterId: String?, offset: Int) {
        // For status s, place p, date d and offset 20 the path is
        // "/orders/list/?status=s&place=p&date=d&offset=20".
        getRequest(String.format(END_POINT, status, placeFilterId, dateFilterId, offset),
                   OrdersListResponse::class.java)
    }

    override fun getResult(): OrdersListItems {
        return super.getResult() ?: OrdersListItems()
    }
}
