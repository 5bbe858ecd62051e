/*
 * Gson model of an order's full review: the permission flags, the place review and the per-dish
 * reviews.
 */
package com.mivario.eda.reviews.orders.models

import com.google.gson.annotations.SerializedName

class OrderReview {

    @SerializedName("can_be_reviewed")
    var isCanBeReviewed = false

    @SerializedName("is_review_owner")
    var isReviewOwner = false

    @SerializedName("order_id")
    var orderId: String = ""

    /**
     * The default instance keeps postReview from meeting a null placeReview when the JSON omits
     * it.
     */
    @SerializedName("place_review")
    var placeReview = PlaceReviewItem()

    @SerializedName("dishes_reviews")
    var dishesReviews: ArrayList<DishReviewItem> = arrayListOf()

}
