/*
 * Builds the dish review query from the id, sorting and offset, and passes it to the inherited
 * getRequest with the reply class to parse into.
 */
package com.mivario.eda.reviews.dishes.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.reviews.dishes.controllers.responses.DishReviewsResponse
import com.mivario.eda.reviews.dishes.models.DishReviews

class DishReviewsController : BaseController<DishReviews, DishReviewsController>() {

    companion object{
        private const val END_POINT = "/reviews/list_for_dish?id="
    }


    /**
     * Example: id 5 with the defaults gives /reviews/list_for_dish?id=5&sorting=new&offset=0.
     */
    fun getDishReviews(dishId: String?, sortingType: String = "new", offset: Int = 0) {
        getRequest("$END_POINT$dishId&sorting=$sortingType&offset=$offset", DishReviewsResponse::class.java)
    }

}
