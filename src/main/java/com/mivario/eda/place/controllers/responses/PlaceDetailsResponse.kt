/*
 * Holds the place details read from the JSON key response and returns them as content, or null
 * when absent.
 */
package com.mivario.eda.place.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.place.models.PlaceDetails

class PlaceDetailsResponse : BaseResponse<PlaceDetails>() {
    @SerializedName("response")
    var placeDetails: PlaceDetails? = null

    override fun getContent(): PlaceDetails? =
        placeDetails
}
