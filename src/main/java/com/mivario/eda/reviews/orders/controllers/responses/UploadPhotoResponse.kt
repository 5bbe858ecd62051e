/*
 * Gson wrapper for an image-upload reply. Its "response" object becomes the ReviewImage returned
 * by getContent.
 */
package com.mivario.eda.reviews.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.reviews.orders.models.ReviewImage

class UploadPhotoResponse : BaseResponse<ReviewImage>() {

    @SerializedName("response")
    var reviewImage: ReviewImage? = null

    override fun getContent(): ReviewImage? {
        return reviewImage
    }
}
