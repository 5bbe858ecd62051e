/*
 * Gson model of one dish within an order review. It combines the dish details, an overall rating
 * and the user's own rating, comment and photos.
 */
package com.mivario.eda.reviews.orders.models

import com.google.gson.annotations.SerializedName

class DishReviewItem {

    @SerializedName("dish_id")
    var id = ""

    @SerializedName("image_url")
    var imageUrl = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("description")
    var description = ""

    /**
     * rating is the dish's general score. yourRating is the user's own score, which postReview
     * sends.
     */
    @SerializedName("rating")
    var rating: Float = 0F

    @SerializedName("your_rating")
    var yourRating: Float = 0F

    @SerializedName("your_comment")
    var yourComment = ""

    @SerializedName("your_images")
    var yourPhotos = arrayListOf<ReviewImage>()
}
