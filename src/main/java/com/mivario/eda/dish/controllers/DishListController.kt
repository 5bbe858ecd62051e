/*
 * Loads a page of the dish list by placing a raw query string and an offset into one path for
 * getRequest.
 */
package com.mivario.eda.dish.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.dish.controllers.responses.DishListResponse
import com.mivario.eda.dish.models.DishListItem

class DishListController : BaseController<DishListItem, DishListController>() {

    fun getContent(query: String?, offset: Int = 0) {
        // For query "type=5" and offset 20 this gives /menu/dish_list/?type=5&offset=20, and a
        // null query is written as the text null.
        val url = String.format(END_POINT, query, offset)
        getRequest(url, DishListResponse::class.java)
    }

    companion object {
        private const val END_POINT = "/menu/dish_list/?%s&offset=%s"
    }
}
