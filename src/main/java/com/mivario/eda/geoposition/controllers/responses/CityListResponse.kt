/*
 * Holds the city list that Gson reads from the response key and hands it out as the content.
 */
package com.mivario.eda.geoposition.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.geoposition.models.City

class CityListResponse : BaseResponse<ArrayList<City>>() {

    @SerializedName("response")
    var cityList = ArrayList<City>()

    /**
     * The initializer leaves an empty list, not null, when the payload has no response key.
     */
    override fun getContent(): ArrayList<City> {
        return cityList
    }
}
