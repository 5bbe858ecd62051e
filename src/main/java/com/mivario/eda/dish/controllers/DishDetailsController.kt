/*
 * Requests one dish's details by id and passes the formatted path with DishDetailsResponse to the
 * inherited getRequest.
 */
package com.mivario.eda.dish.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.dish.controllers.responses.DishDetailsResponse
import com.mivario.eda.dish.models.DishDetails

class DishDetailsController : BaseController<DishDetails, DishDetailsController>() {

    fun getContent(dishId: String) {
        // For dishId "42" the path becomes /dishes/get/?id=42.
        val url = END_POINT.format(dishId)
        getRequest(url, DishDetailsResponse::class.java)
    }

    companion object {

        private const val END_POINT = "/dishes/get/?id=%s"

        /**
         * Each read of instance builds a new controller.
         */
        val instance: DishDetailsController
            get() = DishDetailsController()
    }
}
