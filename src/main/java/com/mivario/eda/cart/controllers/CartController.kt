/*
 * Keeps one shared cart controller. It requests the cart from the cart get endpoint and works out
 * per-dish counts and the overall cart sum from the last result held by the base controller.
 */
package com.mivario.eda.cart.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.cart.controllers.responses.CartGetResponse
import com.mivario.eda.cart.models.CartData
import com.mivario.eda.cart.models.PlaceCartItem

object CartController : BaseController<CartData, CartController>() {
    private const val GET_CART_END_POINT = "/cart/get"

    private var cartSum: Int = 0

    /**
     * Runs once, on first access to the object, so the cart request is made before any other
     * member is used.
     */
    init {
        getCart()
    }

    fun getCartSum(): Int {
        return cartSum
    }

    fun setCartSum(value: Int) {
        cartSum = value
    }

    fun getCart() {
        getRequest(
            GET_CART_END_POINT,
            CartGetResponse::class.java
        )
    }

    fun getDishCount(dishId: String): Int {
        var dishCount = 0
        // Adds up counts across every place, so entries for the dish with counts 2 and 1 give 3.
        // It returns 0 until a CartGetResponse result is loaded.
        if (result != null && resultResponse is CartGetResponse) {
            for (place in result!!.placesCart) {
                val dish = place.dishes
                    .filter { it.id == dishId }
                dishCount += dish.sumBy { it.count }
            }
        }
        return dishCount
    }

    fun getTotalSum(): Int {
        var totalSum = 0
        if (result != null) {
            for (place in result!!.placesCart) {
                totalSum += place.getTotalSum()
            }
        }
        // Caches the sum for getCartSum, and resets it to 0 when no result is loaded.
        cartSum = totalSum
        return totalSum
    }
}
