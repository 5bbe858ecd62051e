/*
 * Holds the reply's response object as DishReviews and returns it from getContent; if that key is
 * absent, the empty default remains.
 */
package com.mivario.eda.reviews.dishes.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.reviews.dishes.models.DishReviews

class DishReviewsResponse : BaseResponse<DishReviews>() {

    @SerializedName("response")
    var dishReviews: DishReviews = DishReviews()


    override fun getContent(): DishReviews = dishReviews

}
