/*
 * Requests a place's details or its schedule by formatting the place id into one of two paths and
 * calling the inherited getRequest with the matching response class.
 */
package com.mivario.eda.place.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.place.controllers.responses.PlaceDetailsResponse
import com.mivario.eda.place.controllers.responses.PlaceScheduleResponse

class PlaceDetailsController : BaseController<Any, PlaceDetailsController>() {

    fun getPlaceDetails(placeId: String?) {
        getRequest(String.format(PLACE_DETAILS_END_POINT, placeId), PlaceDetailsResponse::class.java)
    }

    fun getPlaceSchedule(placeId: String) {
        getRequest(String.format(PLACE_SCHEDULE_END_POINT, placeId), PlaceScheduleResponse::class.java)
    }

    companion object {
        /**
         * Each %s receives the place id, so id 5 yields /places/get/?id=5.
         */
        private const val PLACE_DETAILS_END_POINT = "/places/get/?id=%s"
        private const val PLACE_SCHEDULE_END_POINT = "/places/schedule/?place_id=%s"
    }
}
