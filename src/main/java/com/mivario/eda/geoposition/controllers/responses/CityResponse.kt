package com.mivario.eda.geoposition.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.geoposition.models.City

class CityResponse : BaseResponse<City?>() {

    // Filled in by Gson; stays null when the response has no city
    @SerializedName("response")
    var city: City? = null
        private set

    /**
     * Returns null when the server sent no city, so callers must handle that.
     */
    override fun getContent(): City? {
        return city
    }
}
