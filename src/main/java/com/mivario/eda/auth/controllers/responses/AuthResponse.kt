/*
 * Wraps an auth reply, exposing its JSON "response" object through getContent.
 */
package com.mivario.eda.auth.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.auth.models.AuthData
import com.mivario.eda.base.BaseResponse

class AuthResponse : BaseResponse<AuthData>(){
    @SerializedName("response")
    var authData : AuthData? = null
        /**
         * Left null when the JSON has no "response" key.
         */
        private set

    override fun getContent(): AuthData? {
        return authData
    }

}
