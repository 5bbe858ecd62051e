/*
 * Holds an advert's erid and url, both empty by default.
 */
package com.mivario.eda.main.models

import com.google.gson.annotations.SerializedName

data class AdvInfo(
    @SerializedName("erid")
    val erId: String = "",
    @SerializedName("url")
    val aboutAdv: String = ""
)
