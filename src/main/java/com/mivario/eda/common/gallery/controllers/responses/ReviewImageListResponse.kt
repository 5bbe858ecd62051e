/*
 * Gson puts the page found under "response" into reviewImageListItems, and getContent hands it
 * back unchanged; a reply without that key leaves it null.
 */
package com.mivario.eda.common.gallery.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.common.gallery.models.ReviewImageListItems

class ReviewImageListResponse : BaseResponse<ReviewImageListItems>() {

    @SerializedName("response")
    var reviewImageListItems: ReviewImageListItems? = null

    override fun getContent(): ReviewImageListItems? {
        return reviewImageListItems
    }
}
