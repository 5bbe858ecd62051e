/*
 * Callback that receives the order id of a clicked review item.
 */
package com.mivario.eda.base.listeners

interface OnMyReviewItemClickListener {
    fun onClick(orderId: String)
}
