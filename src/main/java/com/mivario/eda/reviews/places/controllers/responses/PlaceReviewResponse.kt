/*
 * Wraps a review-list reply so that the JSON key response fills placeData, which starts as an
 * empty PlaceReviews and is returned by getContent.
 */
package com.mivario.eda.reviews.places.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.reviews.places.models.PlaceReviews

class PlaceReviewResponse : BaseResponse<PlaceReviews>() {

    @SerializedName("response")
    var placeData: PlaceReviews = PlaceReviews()

    override fun getContent(): PlaceReviews {
        return placeData
    }
}
