/*
 * Gson-mapped text and url pair, both defaulting to empty strings.
 */
package com.mivario.eda.base

import com.google.gson.annotations.SerializedName

class SharingData {
    @SerializedName("text")
    var text = ""
    @SerializedName("url")
    var url = ""
}
