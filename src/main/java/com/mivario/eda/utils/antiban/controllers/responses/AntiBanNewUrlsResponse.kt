/*
 * Gson envelope for the gateway reply: the "response" object is mapped into urls and returned by
 * getContent, which is null if that key is missing.
 */
package com.mivario.eda.utils.antiban.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.utils.antiban.models.AntiBanNewUrlsData

class AntiBanNewUrlsResponse : BaseResponse<AntiBanNewUrlsData>() {
    @SerializedName("response")
    var urls: AntiBanNewUrlsData? = null
        private set
    override fun getContent(): AntiBanNewUrlsData? {
        return urls
    }
}
