/*
 * Callback that receives the place id when checkout is clicked.
 */
package com.mivario.eda.base.listeners

interface OnCheckoutClickListener {
    fun onClick(placeId: String)
}
