/*
 * Builds the menu-category request path for a place and hands it to the inherited getRequest with
 * CategoryListResponse as the response type.
 */
package com.mivario.eda.place.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.place.controllers.responses.CategoryListResponse
import com.mivario.eda.place.models.DishCategory

class CategoryListController : BaseController<ArrayList<DishCategory>, CategoryListController>() {

    companion object {
        private const val END_POINT = "/menu/categories_for_place/?place_id=%s&cuisine_id=%s"
        private const val END_POINT_ALL = "/menu/categories_for_place/?place_id=%s"
    }

    fun getCategories(placeId: String?, cuisineId: String?) {
        // A null or empty cuisineId drops the cuisine filter; for example, placeId 7 with
        // cuisineId null gives /menu/categories_for_place/?place_id=7.
        if (cuisineId.isNullOrEmpty()) {
            getRequest(String.format(END_POINT_ALL, placeId), CategoryListResponse::class.java)
        } else {
            getRequest(String.format(END_POINT, placeId, cuisineId), CategoryListResponse::class.java)
        }
    }
}
