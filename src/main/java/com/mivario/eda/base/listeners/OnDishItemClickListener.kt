/*
 * Functional callback that receives the clicked dish, so it is usable as a lambda.
 */
package com.mivario.eda.base.listeners

import com.mivario.eda.dish.models.Dish

fun interface OnDishItemClickListener {

    fun onClick(dish: Dish)
}
