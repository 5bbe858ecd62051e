package com.mivario.eda.common.gallery.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.common.gallery.controllers.responses.ReviewImageListResponse
import com.mivario.eda.common.gallery.models.ReviewImageListItems

/**
 * Pages through the review photos of a place or a dish for the photo bar and the gallery. (The
 * order review's photo upload and removal are reviews.orders.controllers.ReviewImagesController.)
 */
class ReviewImagesController : BaseController<ReviewImageListItems, ReviewImagesController>() {

    companion object {
        private const val PLACE_END_POINT = "/review_images/list_for_place?id=%s&offset=%s&limit=%s"
        private const val DISH_END_POINT = "/review_images/list_for_dish?id=%s&offset=%s&limit=%s"
        private const val LIMIT = 10
    }

    /**
     * Offset 10 for place 5 builds "/review_images/list_for_place?id=5&offset=10&limit=10".
     */
    fun getPlaceReviewImages(id: String, offset: Int = 0, limit: Int = LIMIT) {
        getRequest(String.format(PLACE_END_POINT, id, offset, limit), ReviewImageListResponse::class.java)
    }

    fun getDishReviewImages(id: String, offset: Int = 0, limit: Int = LIMIT) {
        getRequest(String.format(DISH_END_POINT, id, offset, limit), ReviewImageListResponse::class.java)
    }
}
