package com.mivario.eda.reviews.orders.models

import com.google.gson.annotations.SerializedName
import java.io.File

open class ReviewImage() {

    @SerializedName("image_id")
    var id: String = ""

    @SerializedName("image_url")
    var imageUrl: String = ""

    @SerializedName("image_preview_url")
    var previewUrl: String = ""

    /**
     * Sent with the photos of review lists (the gallery shows it under the photo); the order
     * review's own photos have none.
     */
    @SerializedName("comment")
    var comment: String? = null

    @SerializedName("dish_id")
    var dishId: String = ""

    /**
     * Not serialized under a JSON name, so it is set only through the secondary constructor or by
     * assignment.
     */
    var orderId: String = ""

    var uploadStatus = UploadStatus.Undefined

    @Transient
    var imageFile: File? = null

    /**
     * A picked file marks the image as local; images read from JSON carry only URLs and report
     * false.
     */
    fun isLocal() = imageFile != null

    constructor(dishId: String, orderId: String, file: File?) : this() {
        this.dishId = dishId
        this.orderId = orderId
        this.imageFile = file
    }

    enum class UploadStatus {
        Undefined,
        Loading,
        Done,
        Fail
    }
}
