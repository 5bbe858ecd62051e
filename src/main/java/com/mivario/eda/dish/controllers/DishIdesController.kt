/*
 * Fetches the ids of dishes in the same category as a given dish by passing the formatted query
 * path and DishIdesResponse to the inherited getRequest.
 */
package com.mivario.eda.dish.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.dish.controllers.responses.DishIdesResponse

class DishIdesController : BaseController<ArrayList<Int>, DishIdesController>() {

    fun getContent(dishId: String) {
        // For dishId "7" the path ends in ?dish_id=7.
        val url = END_POINT.format(dishId)
        getRequest(url, DishIdesResponse::class.java)
    }

    companion object {

        private const val END_POINT = "/dishes/list_dish_ids_from_same_category?dish_id=%s"

        val instance: DishIdesController
            get() = DishIdesController()
    }
}
