/*
 * Loads the date choices for the orders filter of one place. getResult never returns null, so
 * callers can iterate it before any reply or after a failure.
 */
package com.mivario.eda.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.orders.controllers.responses.OrdersFiltersResponse
import com.mivario.eda.orders.models.OrdersFilter

class OrderFiltersByDateController : BaseController<ArrayList<OrdersFilter>, OrderFiltersByDateController>() {

    companion object {
        private const val END_POINT = "/orders/filters_by_date?place_id=%s"
    }

    /**
     * Dates to choose from for the orders of one place filter.
     */
    fun getSortFilters(placeFilterId: String) {
        getRequest(String.format(END_POINT, placeFilterId), OrdersFiltersResponse::class.java)
    }

    override fun getResult(): ArrayList<OrdersFilter> {
        // Without a stored list, a fresh empty one is returned on each call.
        return super.getResult() ?: ArrayList()
    }
}
