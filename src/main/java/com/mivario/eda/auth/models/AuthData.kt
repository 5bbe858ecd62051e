/*
 * Carries the login parsed from the "login" JSON key.
 */
package com.mivario.eda.auth.models

import com.google.gson.annotations.SerializedName

class AuthData {
    @SerializedName("login")
    val login = ""
}
