/*
 * Returns a place schedule read from the JSON key response as content; its private setter leaves
 * filling it to reflective deserialization.
 */
package com.mivario.eda.place.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.place.models.PlaceDetails

class PlaceScheduleResponse : BaseResponse<PlaceDetails.Schedule>() {
    @SerializedName("response")
    var placeSchedule: PlaceDetails.Schedule? = null
        private set

    override fun getContent(): PlaceDetails.Schedule? =
        placeSchedule
}
