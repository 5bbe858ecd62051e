/*
 * Gson model of a validated code reply, holding a phone and a token.
 */
package com.mivario.eda.auth.models

import com.google.gson.annotations.SerializedName

data class AuthValidateCode (
    @SerializedName("phone")
    val phone: String,
    @SerializedName("token")
    val token: String
)
