/*
 * Maps each order status string in the JSON to a constant carrying the badge text that toTitle
 * returns; Gson leaves the field null for a status string that is not listed here.
 */
package com.mivario.eda.orders.models

import com.google.gson.annotations.SerializedName

/**
 * Статусы заказа; the title is the text of the status badge.
 */
enum class OrderStatus(private val title: String) {
    @SerializedName("new") New("Новый"),
    @SerializedName("accepted") Accepted("Принят"),
    @SerializedName("cooking") Cooking("Готовится"),
    @SerializedName("delivered") Delivered("Доставляется"),
    @SerializedName("canceled") Canceled("Отменен"),
    /**
     * Told apart from Canceled by its own server value.
     */
    @SerializedName("canceled_by_user") CanceledByUser("Отменен вами"),
    @SerializedName("proposed_cancel") ProposedCancel("Предложена отмена"),
    @SerializedName("done") Done("Завершен"),
    @SerializedName("awaiting_payment") AwaitingPayment("Ожидает оплаты");

    fun toTitle(): String {
        return title
    }
}
