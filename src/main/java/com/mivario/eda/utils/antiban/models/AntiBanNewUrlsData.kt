/*
 * Holds the new host from the base_url key, or null if absent.
 */
package com.mivario.eda.utils.antiban.models

import com.google.gson.annotations.SerializedName

class AntiBanNewUrlsData {
    @SerializedName("base_url")
    var mainUrl: String? = null
}
