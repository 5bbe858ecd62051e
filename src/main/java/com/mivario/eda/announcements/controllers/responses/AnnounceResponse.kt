/*
 * Gson fills announce from the JSON field "response"; getContent hands it to the base response, or
 * null when that field was absent.
 */
package com.mivario.eda.announcements.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.announcements.models.Announce
import com.mivario.eda.base.BaseResponse

class AnnounceResponse : BaseResponse<Announce>() {
    @SerializedName("response")
    var announce: Announce? = null

    override fun getContent(): Announce? {
        return announce
    }

}
