/*
 * Gson model of one review-list page, holding its offset, the total count and the reviews.
 */
package com.mivario.eda.reviews.orders.models

import com.google.gson.annotations.SerializedName

class MyOrderReviewListItems {

    @SerializedName("offset")
    var offset: Int = 0
        /**
         * A private setter keeps the paging values read-only outside the class.
         */
        private set

    @SerializedName("total")
    var total: Int = 0
        private set

    @SerializedName("reviews")
    val reviews = arrayListOf<MyOrderReview>()

}
