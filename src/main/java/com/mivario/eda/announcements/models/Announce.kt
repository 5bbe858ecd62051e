/*
 * Holds one push announcement as Gson parses it: display texts, an action string, button text, and
 * an extra list of key/value pairs held in nested Extra records.
 */
package com.mivario.eda.announcements.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Announce(
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("content") val content: String,
    @SerializedName("action") val action: String,
    @SerializedName("button_text") val buttonText: String,
    @SerializedName("extra") val extra: ArrayList<Extra>
) {
    data class Extra(
        @SerializedName("key") val key: String,
        @SerializedName("value") val value: String
    )
}
