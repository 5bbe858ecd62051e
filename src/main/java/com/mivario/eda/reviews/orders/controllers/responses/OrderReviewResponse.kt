/*
 * Gson wrapper for a single order's review. Its "response" object becomes the OrderReview returned
 * by getContent.
 */
package com.mivario.eda.reviews.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.reviews.orders.models.OrderReview

class OrderReviewResponse : BaseResponse<OrderReview>() {

    /**
     * Remains null if the reply omits "response".
     */
    @SerializedName("response")
    var orderReview: OrderReview? = null

    override fun getContent(): OrderReview? {
        return orderReview
    }

}
