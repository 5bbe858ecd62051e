/*
 * Holds one page of review data for a place: the Place, its review items and images, the totals
 * and the paging offset from the reply.
 */
package com.mivario.eda.reviews.places.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.common.gallery.models.ReviewImage

class PlaceReviews {
    @SerializedName("images_total")
    var imagesTotal: Int = 0

    @SerializedName("offset")
    var offset: Int = 0

    @SerializedName("total")
    var total: Int = 0

    @SerializedName("images")
    var images: ArrayList<ReviewImage> = ArrayList()

    @SerializedName("place")
    var place: Place = Place()

    @SerializedName("reviews")
    var reviews: ArrayList<PlaceReviewItem> = ArrayList()
}
