/*
 * Exposes places from the JSON key response as content; the list starts empty, so a missing key
 * yields an empty list.
 */
package com.mivario.eda.place.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.place.models.Place

class PlacesListResponse : BaseResponse<ArrayList<Place>>() {

    @SerializedName("response")
    val places: ArrayList<Place> = arrayListOf()

    override fun getContent(): ArrayList<Place>? {
            return places
        }

}
