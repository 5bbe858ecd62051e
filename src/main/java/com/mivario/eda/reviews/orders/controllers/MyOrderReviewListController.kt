/*
 * Requests one page of the user's own order reviews, starting at a given offset, by passing the
 * built path and MyOrderReviewResponse to the inherited getRequest.
 */
package com.mivario.eda.reviews.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.reviews.orders.controllers.responses.MyOrderReviewResponse
import com.mivario.eda.reviews.orders.models.MyOrderReviewListItems

class MyOrderReviewListController : BaseController<MyOrderReviewListItems, MyOrderReviewListController>() {

    companion object {
        private const val END_POINT = "/reviews/my_list/?offset=%s"
    }

    fun getMyReviews(offset: Int = 0) {
        // The offset is placed in the query string, so getMyReviews(20) requests
        // "/reviews/my_list/?offset=20".
        val endPoint = String.format(END_POINT, offset)
        getRequest(endPoint, MyOrderReviewResponse::class.java)
    }
}
