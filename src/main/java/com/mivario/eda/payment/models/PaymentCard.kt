/*
 * Gson model of one saved card. The JSON "card" maps to cardNumber, and "payment_system" maps to
 * the PaymentSystem enum; primary is mutable.
 */
package com.mivario.eda.payment.models

import com.google.gson.annotations.SerializedName

data class PaymentCard(@SerializedName("id") val id: String,
                       @SerializedName("card") val cardNumber: String,
                       @SerializedName("payment_system") val paymentSystem: PaymentSystem,
                       @SerializedName("primary") var primary: Boolean = false
)
