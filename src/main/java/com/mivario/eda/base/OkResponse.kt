/*
 * Turns the JSON "response" string into a Boolean: only exactly "ok" gives true, while any other
 * text or null gives false.
 */
package com.mivario.eda.base

import com.google.gson.annotations.SerializedName

class OkResponse : BaseResponse<Boolean>() {

    @SerializedName("response")
    var response: String? = null
        private set

    override fun getContent(): Boolean {
        return (if (response == "ok") true else false)
    }

}
