/*
 * Wraps a Gson-parsed AuthRequestCode from the JSON "response" field and exposes it as the
 * BaseResponse content; it is null when that field is absent.
 */
package com.mivario.eda.auth.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.auth.models.AuthRequestCode
import com.mivario.eda.base.BaseResponse

class AuthCodeResponse : BaseResponse<AuthRequestCode>() {
    @SerializedName("response")
    var response: AuthRequestCode? = null
        private set

    override fun getContent(): AuthRequestCode? = response
}
