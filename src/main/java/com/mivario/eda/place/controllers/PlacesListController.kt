/*
 * Fetches lists of places by cuisine, by rating or from favorites, each through the inherited
 * getRequest with PlacesListResponse as the response type.
 */
package com.mivario.eda.place.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.place.controllers.responses.PlacesListResponse
import com.mivario.eda.place.models.Place

class PlacesListController : BaseController<ArrayList<Place>, PlacesListController>() {
    companion object {
        private const val END_POINT_BY_CUISINE = "/places/list_by_cuisine?cuisine_id=%s&sorting=%s"
        private const val END_POINT_BY_RATING = "/places/list_by_rating?%s"
        private const val END_POINT_FAVORITE = "/places/list_favorite_places"
    }

    /**
     * sorting defaults to rating, so cuisineId 3 gives
     * /places/list_by_cuisine?cuisine_id=3&sorting=rating.
     */
    fun getPlacesListByCuisine(cuisineId: String?, sorting: String = "rating") {
        val url = String.format(END_POINT_BY_CUISINE, cuisineId, sorting)
        getRequest(url, PlacesListResponse::class.java)
    }

    /**
     * expendableParams is inserted verbatim after the ?, so the caller supplies the whole query
     * string, for example a=1&b=2.
     */
    fun getPlacesListByRating(expendableParams: String) {
        val url = String.format(END_POINT_BY_RATING, expendableParams)
        getRequest(url, PlacesListResponse::class.java)
    }

    fun getFavoritePlaces() {
        getRequest(END_POINT_FAVORITE, PlacesListResponse::class.java)
    }
}
