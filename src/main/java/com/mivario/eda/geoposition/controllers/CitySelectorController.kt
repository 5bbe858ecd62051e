/*
 * Fetches the list of selectable cities near a coordinate pair and posts the chosen city key, both
 * through request helpers inherited from BaseController.
 */
package com.mivario.eda.geoposition.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse
import com.mivario.eda.geoposition.controllers.responses.CityListResponse

class CitySelectorController : BaseController<Any, CitySelectorController>() {

    companion object {
        private const val GET_CITIES_END_POINT = "/geo/city_list/?lat=%s&lng=%s"
        private const val POST_SELECTED_CITY_END_POINT = "/geo/change_city"
    }

    /**
     * Called without arguments, both coordinates default to 0.0, so the path ends with
     * lat=0.0&lng=0.0.
     */
    fun getCityList(latitude: Double = 0.0, longitude: Double = 0.0) {
        getRequest(String.format(GET_CITIES_END_POINT, latitude, longitude), CityListResponse::class.java)
    }

    fun postSelectCity(cityKey: String) {
        val params = HashMap<String, String>()
        // The body carries one field, city, holding the key exactly as passed.
        params["city"] = cityKey
        postRequest(POST_SELECTED_CITY_END_POINT, params, OkResponse::class.java)
    }
}
