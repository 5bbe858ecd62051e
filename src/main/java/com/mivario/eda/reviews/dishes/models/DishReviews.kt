/*
 * Holds one page of a dish's reviews: the dish, its reviews, and the offset and total counts from
 * the reply.
 */
package com.mivario.eda.reviews.dishes.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class DishReviews {

    @SerializedName("offset")
    var offset: Int = 0

    @SerializedName("total")
    var total: Int = 0

    @SerializedName("dish")
    var dish: Dish = Dish()

    @SerializedName("reviews")
    var reviews: ArrayList<DishReviewItem> = arrayListOf()

}
