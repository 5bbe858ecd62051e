/*
 * Adds a dish to favorites or removes it by posting a body whose single dishId entry holds the id
 * to one of two endpoints, and expects an OkResponse; the controller itself is typed to Boolean.
 */
package com.mivario.eda.dish.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse

class DishFavoritesController : BaseController<Boolean, DishFavoritesController>() {

    fun addToFavorites(dishId: String) {
        postRequest(ADD_END_POINT, hashMapOf("dishId" to dishId), OkResponse::class.java)
    }

    fun removeFromFavorites(dishId: String) {
        postRequest(REMOVE_END_POINT, hashMapOf("dishId" to dishId), OkResponse::class.java)
    }


    companion object {

        private const val ADD_END_POINT = "/favorites/add_dish"

        private const val REMOVE_END_POINT = "/favorites/remove_dish"
    }
}
