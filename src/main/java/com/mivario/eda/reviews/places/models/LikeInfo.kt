/*
 * Holds one review's like and dislike totals and the current user's vote, as read from a vote
 * reply.
 */
package com.mivario.eda.reviews.places.models

import com.google.gson.annotations.SerializedName

class LikeInfo {
    @SerializedName("dislikes")
    var dislikeCount: Int = 0

    @SerializedName("likes")
    var likeCount: Int = 0

    @SerializedName("my_vote")
    var myVote: PlaceReviewItem.Vote? = null

    @SerializedName("review_id")
    var reviewId: Int = 0
}
