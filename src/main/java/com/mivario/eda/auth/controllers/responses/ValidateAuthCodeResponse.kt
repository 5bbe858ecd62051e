/*
 * Carries the AuthValidateCode that Gson reads from the JSON "response" field and returns it as
 * the BaseResponse content; it stays null when the field is missing.
 */
package com.mivario.eda.auth.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.auth.models.AuthValidateCode
import com.mivario.eda.base.BaseResponse

class ValidateAuthCodeResponse : BaseResponse<AuthValidateCode>() {
    @SerializedName("response")
    var response: AuthValidateCode? = null
        private set

    override fun getContent(): AuthValidateCode? = response
}
