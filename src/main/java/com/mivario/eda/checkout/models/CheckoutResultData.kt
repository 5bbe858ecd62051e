/*
 * Carries a placed order's id and payment link, plus the "places_ids" list held as nextOrders.
 */
package com.mivario.eda.checkout.models

import com.google.gson.annotations.SerializedName

class CheckoutResultData {

    @SerializedName("order_id")
    val orderId: String = ""

    @SerializedName("payment_link")
    val paymentLink: String = ""

    @SerializedName("places_ids")
    var nextOrders = arrayListOf<String>()

}
