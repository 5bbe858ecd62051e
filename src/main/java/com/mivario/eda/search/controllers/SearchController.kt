/*
 * Builds relative search paths with the query URL-encoded and hands each path, with the class to
 * parse the reply into, to BaseController.getRequest. Each search kind has its own response class.
 */
package com.mivario.eda.search.controllers

import android.net.Uri
import com.mivario.eda.base.BaseController
import com.mivario.eda.search.controllers.responses.SearchAllResponse
import com.mivario.eda.search.controllers.responses.SearchDishesResponse
import com.mivario.eda.search.controllers.responses.SearchPlacesResponse

class SearchController : BaseController<Any, SearchController>() {

    companion object {

        /**
         * String.format fills both %s slots, with the offset printed in decimal. For example,
         * query "pad thai" with offset 20 gives "/search/dishes/?q=pad%20thai&offset=20".
         */
        private const val SEARCH_DISHES_END_POINT = "/search/dishes/?q=%s&offset=%s"
        private const val SEARCH_PLACES_END_POINT = "/search/places/?q=%s&offset=%s"
        private const val SEARCH_ALL_END_POINT = "/search/all/?q="
    }

    /**
     * The request text is appended URL-encoded. Unlike dishes and places, this call takes no
     * offset.
     */
    fun searchAll(request: String) {
        val endPoint = SEARCH_ALL_END_POINT + Uri.encode(request)
        getRequest(endPoint, SearchAllResponse::class.java)
    }

    fun searchDishes(query: String?, offset: Int) {
        val endPoint = String.format(SEARCH_DISHES_END_POINT, Uri.encode(query), offset)
        getRequest(endPoint, SearchDishesResponse::class.java)
    }

    fun searchPlaces(query: String?, offset: Int) {
        val endPoint = String.format(SEARCH_PLACES_END_POINT, Uri.encode(query), offset)
        getRequest(endPoint, SearchPlacesResponse::class.java)
    }
}
