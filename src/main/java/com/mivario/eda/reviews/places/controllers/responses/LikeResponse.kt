/*
 * Wraps a vote reply so that the JSON key response fills likeInfo, which getContent hands back.
 */
package com.mivario.eda.reviews.places.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.reviews.places.models.LikeInfo

class LikeResponse : BaseResponse<LikeInfo>() {
    @SerializedName("response")
    var likeInfo: LikeInfo = LikeInfo()

    override fun getContent(): LikeInfo {
        return likeInfo
    }
}
