/*
 * Loads the review of one order, and posts an OrderReview as flat form fields to the review
 * endpoint. Both requests go through the inherited request helpers, with OrderReviewResponse and
 * OkResponse as the expected reply types.
 */
package com.mivario.eda.reviews.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse
import com.mivario.eda.reviews.orders.controllers.responses.OrderReviewResponse
import com.mivario.eda.reviews.orders.models.OrderReview

class OrderReviewController : BaseController<Any, OrderReviewController>() {

    companion object {
        private const val GET_REVIEW_END_POINT = "/reviews/by_order?order_id="
        private const val POST_REVIEW_END_POINT = "/reviews/post"
    }

    fun getReview(orderId: String?) {
        // A null orderId is joined as the text "null", which gives "order_id=null".
        getRequest(GET_REVIEW_END_POINT + orderId, OrderReviewResponse::class.java)
    }

    fun postReview(orderReview: OrderReview) {
        val params = hashMapOf<String, String>()
        params["order_id"] = orderReview.orderId
        params["place_review[comment]"] = orderReview.placeReview.yourComment
        params["place_review[rating]"] = orderReview.placeReview.yourRating.toString()
        for (dishReviewItem in orderReview.dishesReviews) {
            // DishReviewItem does not override equals, so indexOf matches by identity. A list
            // holding the same instance twice gives both entries the first index, and the later
            // one overwrites those keys.
            val index = orderReview.dishesReviews.indexOf(dishReviewItem)
            // The bracketed keys build nested form fields, such as dishes_reviews[0][dish_id].
            params["dishes_reviews[$index][dish_id]"] = dishReviewItem.id
            params["dishes_reviews[$index][rating]"] = dishReviewItem.yourRating.toString()
            params["dishes_reviews[$index][comment]"] = dishReviewItem.yourComment
        }
        postRequest(POST_REVIEW_END_POINT, params, OkResponse::class.java)
    }
}
