/*
 * Models one review in the list: its rating, the name, comment and answer text, the update time
 * and any attached ReviewImage entries, each read from the JSON key in its annotation.
 */
package com.mivario.eda.reviews.dishes.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.common.gallery.models.ReviewImage

import java.util.ArrayList

class DishReviewItem {

    @SerializedName("id")
    var id: String = ""

    @SerializedName("rating")
    var rating: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("comment")
    var comment: String = ""

    @SerializedName("answer")
    var answer: String = ""

    @SerializedName("updated_at")
    var updatedAt: String = ""

    @SerializedName("images")
    var images: ArrayList<ReviewImage> = arrayListOf()

}
