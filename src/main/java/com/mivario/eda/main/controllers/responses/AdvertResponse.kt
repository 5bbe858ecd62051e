/*
 * Wraps a reply whose response field is a plain string, returned unchanged as the content and
 * possibly null.
 */
package com.mivario.eda.main.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse

class AdvertResponse: BaseResponse<String>() {

    @SerializedName("response")
    var response: String? = null
        private set

    override fun getContent(): String? {
        return response
    }
}
