/*
 * Gson model of a code request reply, with a throttle value and message text.
 */
package com.mivario.eda.auth.models

import com.google.gson.annotations.SerializedName

data class AuthRequestCode (
    @SerializedName("throttle")
    val throttle: Int = 0,
    @SerializedName("message")
    val message: String = ""
)
