package com.mivario.eda.common.gallery.models

import com.google.gson.annotations.SerializedName

/**
 * One page of a place's or a dish's review photos; total counts all of them on the server.
 */
class ReviewImageListItems {

    @SerializedName("total")
    var total: Int = 0
        private set

    @SerializedName("images")
    val images = arrayListOf<ReviewImage>()

    /**
     * The full-size URLs of this page, in order.
     */
    val onlyImageUrls: List<String>
        get() = images.map { it.imageUrl }

    /**
     * The comments of this page, index-aligned with onlyImageUrls; "" where a photo has none.
     */
    val onlyComments: List<String>
        get() = images.map { it.comment ?: "" }
}
