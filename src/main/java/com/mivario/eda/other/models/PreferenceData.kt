/*
 * Holds one setting as a string key and an untyped value, mapped by Gson names.
 */
package com.mivario.eda.other.models

import com.google.gson.annotations.SerializedName

class PreferenceData {
    @SerializedName("key")
    var key: String = ""

    @SerializedName("value")
    var value: Any = ""
}
