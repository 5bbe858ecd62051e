/*
 * Callback that receives an order together with one of four actions chosen for it.
 */
package com.mivario.eda.base.listeners

import com.mivario.eda.orders.models.Order

interface OnOrderItemActionClickListener {

    fun onClick(order: Order, action: Action)

    enum class Action {
        CANCEL, // Отменить
        REVIEW, // Оставить отзыв
        PAY, // Оплатить
        DONE // Завершить
    }

}
