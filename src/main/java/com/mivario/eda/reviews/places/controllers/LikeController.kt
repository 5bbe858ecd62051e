/*
 * Sends a like or dislike for one place review as a POST form, giving LikeResponse as the reply
 * class whose content is a LikeInfo.
 */
package com.mivario.eda.reviews.places.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.reviews.places.controllers.responses.LikeResponse
import com.mivario.eda.reviews.places.models.LikeInfo
import com.mivario.eda.reviews.places.models.PlaceReviewItem

class LikeController : BaseController<LikeInfo, LikeController>() {

    companion object {
        private const val POST_REVIEW_END_POINT = "/votes/vote_for_place_review"
    }

    fun postReview(reviewId: String, vote: PlaceReviewItem.Vote) {
        val map = HashMap<String, String>()
        map["review_id"] = reviewId
        // The field sent is the enum's value string, "like" or "dislike", not the constant's name.
        map["vote_type"] = vote.value
        postRequest(POST_REVIEW_END_POINT, map, LikeResponse::class.java)
    }
}
