/*
 * Callback with separate entry points for showing all dish results and all place results.
 */
package com.mivario.eda.base.listeners

interface OnShowAllResultClickListener {
    fun showAllDishesResults()
    fun showAllPlacesResults()
}
