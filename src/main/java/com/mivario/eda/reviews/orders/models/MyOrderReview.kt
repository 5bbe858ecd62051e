/*
 * Gson model of one entry in the user's review list.
 */
package com.mivario.eda.reviews.orders.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.common.gallery.models.ReviewImage

/**
 * ReviewImage here comes from the gallery package, not the orders models package. The rating is
 * kept as a String.
 */
data class MyOrderReview(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("place_name") val placeName: String,
    @SerializedName("place_logo") val placeLogo: String,
    @SerializedName("place_city") val placeCity: String,
    @SerializedName("your_comment") val comment: String,
    @SerializedName("date") var date: String = "",
    @SerializedName("answer") val answer: String,
    @SerializedName("your_rating") val rating: String,
    @SerializedName("your_images") val photos: ArrayList<ReviewImage>
)
