/*
 * Requests the list of places with discounts by passing the endpoint path and DiscountResponse to
 * getRequest, so the parsed content becomes this controller's ArrayList<PlaceDiscounts> result.
 */
package com.mivario.eda.discounts.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.discounts.controllers.response.DiscountResponse
import com.mivario.eda.discounts.models.PlaceDiscounts

class DiscountController : BaseController<ArrayList<PlaceDiscounts>, DiscountController>() {

    companion object {
        private const val DISCOUNT_END_POINT = "/places/list_with_discounts"
    }

    public fun getDiscounts() {
        getRequest(DISCOUNT_END_POINT, DiscountResponse::class.java)
    }
}
