/*
 * Holds one place review as parsed by Gson from the keys named in @SerializedName; the no-arg
 * constructor lets any absent key keep its empty or zero default.
 */
package com.mivario.eda.reviews.orders.models

import com.google.gson.annotations.SerializedName

class PlaceReviewItem() {

    @SerializedName("rating")
    var rating: Float = 0.0f

    @SerializedName("your_rating")
    var yourRating: Float = 0.0f

    @SerializedName("place_id")
    var placeId: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("image_url")
    var imageUrl: String = ""

    @SerializedName("your_comment")
    var yourComment: String = ""

    @SerializedName("answer")
    var answer: String = ""
}
