/*
 * Callback that receives the clicked cuisine from a list item.
 */
package com.mivario.eda.base.listeners

import com.mivario.eda.cuisines.models.Cuisine

interface OnCuisineItemClickListener {

    fun onClick(cuisine: Cuisine)

}
