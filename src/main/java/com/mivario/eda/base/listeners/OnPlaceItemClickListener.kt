/*
 * Callback that receives the place whose list item was clicked.
 */
package com.mivario.eda.base.listeners

import com.mivario.eda.place.models.Place

interface OnPlaceItemClickListener {
    fun onClick(place: Place)
}
