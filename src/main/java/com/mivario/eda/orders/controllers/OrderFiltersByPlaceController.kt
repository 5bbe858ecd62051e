/*
 * Loads the place choices for the orders filter with one parameterless GET; the reply is the same
 * OrdersFiltersResponse the date filter uses.
 */
package com.mivario.eda.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.orders.controllers.responses.OrdersFiltersResponse
import com.mivario.eda.orders.models.OrdersFilter

class OrderFiltersByPlaceController : BaseController<ArrayList<OrdersFilter>, OrderFiltersByPlaceController>() {

    companion object {
        private const val END_POINT = "/orders/filters_by_place"
    }

    fun getSortFilters() {
        getRequest(END_POINT, OrdersFiltersResponse::class.java)
    }

    override fun getResult(): ArrayList<OrdersFilter> {
        // Gives a new empty list when nothing is stored, never null.
        return super.getResult() ?: ArrayList()
    }
}
