/*
 * One social link: service name, target url and icon url, all empty by default.
 */
package com.mivario.eda.main.models

import com.google.gson.annotations.SerializedName

class Social {
    @SerializedName("service")
    var service: String = ""
    @SerializedName("url")
    var url: String = ""
    @SerializedName("icon_url")
    var iconUrl: String = ""
}
