/*
 * Callback that receives the order whose list item was clicked.
 */
package com.mivario.eda.base.listeners

import com.mivario.eda.orders.models.Order

interface OnOrderItemClickListener {

    fun onClick(order: Order)

}
