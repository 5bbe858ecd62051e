/*
 * Requests the city at a given coordinate pair through the inherited getRequest, expecting a
 * CityResponse.
 */
package com.mivario.eda.geoposition.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.geoposition.controllers.responses.CityResponse
import com.mivario.eda.geoposition.models.City

class CityController : BaseController<City, CityController>() {

    companion object {
        private const val END_POINT = "/geo/determine_city/?lat=%s&lng=%s"
    }

    fun getCurrentCity(latitude: Double, longitude: Double) {
        // The %s format prints each Double as toString does, so 55.75 and 37.62 give
        // lat=55.75&lng=37.62.
        getRequest(String.format(END_POINT, latitude, longitude), CityResponse::class.java)
    }
}
