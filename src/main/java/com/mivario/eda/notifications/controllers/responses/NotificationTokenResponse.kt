/*
 * Response model whose content is the string Gson reads from the JSON "response" field; it stays
 * empty if that field is absent.
 */
package com.mivario.eda.notifications.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse

class NotificationTokenResponse : BaseResponse<String>(){
    @SerializedName("response")
    var response : String = ""
    override fun getContent(): String {
        return response
    }
}
