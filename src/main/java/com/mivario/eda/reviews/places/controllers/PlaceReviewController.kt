/*
 * Asks for one page of a place's reviews by building a GET query string, with PlaceReviewResponse
 * as the reply class.
 */
package com.mivario.eda.reviews.places.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.reviews.places.controllers.responses.PlaceReviewResponse
import com.mivario.eda.reviews.places.models.PlaceReviews

class PlaceReviewController : BaseController<PlaceReviews, PlaceReviewController>() {

    companion object {
        private const val GET_REVIEW_END_POINT = "/reviews/list_for_place?id="
    }

    fun getPlaceReviews(placeId: String?, sortingType: String = "new", offset: Int = 0) {
        // With placeId "42" and the defaults, the path is
        // /reviews/list_for_place?id=42&sorting=new&offset=0.
        getRequest("$GET_REVIEW_END_POINT$placeId&sorting=$sortingType&offset=$offset", PlaceReviewResponse::class.java)
    }
}
