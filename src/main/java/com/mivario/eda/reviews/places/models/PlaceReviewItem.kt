/*
 * Models one listed review with its comment, answer, author name, rating, vote counts, images and
 * the current user's vote.
 */
package com.mivario.eda.reviews.places.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.common.gallery.models.ReviewImage

class PlaceReviewItem {
    /**
     * Gson reads and writes the SerializedName string, while LikeController sends value as
     * vote_type, and the two strings match.
     */
    enum class Vote(val value: String) {
        @SerializedName("like")
        LIKE("like"),
        @SerializedName("dislike")
        DISLIKE("dislike")
    }

    @SerializedName("id")
    var id: String = "0"

    @SerializedName("order_id")
    var orderId: String = ""

    @SerializedName("my_vote")
    var myVote: Vote? = null

    @SerializedName("rating")
    var rating: String = "0"

    @SerializedName("comment")
    var comment: String = "Empty"

    @SerializedName("answer")
    var answer: String = "Empty"

    @SerializedName("name")
    var name: String = "No name"

    @SerializedName("updated_at")
    var lastUpdate: String = "0000-00-00 00:00:00"

    /**
     * The counts are strings here, but LikeInfo holds the same totals as Int.
     */
    @SerializedName("likes")
    var likesCount: String = "0"

    @SerializedName("dislikes")
    var dislikesCount: String = "0"

    @SerializedName("images")
    var images: ArrayList<ReviewImage> = ArrayList()
}
