/*
 * One advert entry that Gson fills: ids, title, description, background image and nested adv info.
 * Fields missing from the JSON keep their empty or zero defaults.
 */
package com.mivario.eda.main.models

import com.google.gson.annotations.SerializedName

class AdvertItem {
    @SerializedName("announce_id")
    var announceId: Int = 0
    @SerializedName("place_id")
    var placeId: Int = 0
    @SerializedName("title")
    var title: String = ""
    @SerializedName("description")
    var description: String = ""
    @SerializedName("background_image_url")
    var backgroundImageUrl: String = ""
    @SerializedName("adv")
    var advInfo: AdvInfo = AdvInfo()
}
