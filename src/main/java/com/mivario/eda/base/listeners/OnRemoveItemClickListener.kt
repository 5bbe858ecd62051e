/*
 * Callback without arguments, fired when a remove control is clicked.
 */
package com.mivario.eda.base.listeners

interface OnRemoveItemClickListener {
    fun onClick()
}
