package com.mivario.eda.dish.models

import com.google.gson.annotations.SerializedName

/**
 * One page of a dish list: the dishes of this page and the total the server holds for the query.
 */
class DishListItem {

    @SerializedName("dishes")
    val dishes: ArrayList<Dish> = ArrayList()

    @SerializedName("total")
    val total: Int = 0
}
