/*
 * Gson wrapper whose response key fills dishReview; getContent returns it, or null when the
 * payload lacks that key.
 */
package com.mivario.eda.dish.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.dish.models.DishReview

class DishReviewListResponse : BaseResponse<DishReview>() {

    @SerializedName("response")
    var dishReview : DishReview? = null
        private set

    override fun getContent(): DishReview? = dishReview
}
