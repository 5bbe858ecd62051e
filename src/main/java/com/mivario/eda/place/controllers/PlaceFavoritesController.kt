/*
 * Adds a place to favorites or removes it by posting the place id through the inherited
 * postRequest. Both calls send the same single-key body and expect OkResponse, and they differ
 * only in path.
 */
package com.mivario.eda.place.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse

class PlaceFavoritesController : BaseController<Boolean, PlaceFavoritesController>() {

    fun addToFavorites(placeId: String) {
        postRequest(
            ADD_END_POINT,
            hashMapOf("placeId" to placeId),
            OkResponse::class.java
        )
    }

    fun removeFromFavorites(placeId: String) {
        postRequest(
            REMOVE_END_POINT,
            hashMapOf("placeId" to placeId),
            OkResponse::class.java
        )
    }

    companion object {
        private const val ADD_END_POINT = "/favorites/add_place"
        private const val REMOVE_END_POINT = "/favorites/remove_place"
    }
}
