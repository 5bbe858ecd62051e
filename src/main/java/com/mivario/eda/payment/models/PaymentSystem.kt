/*
 * Card networks read by Gson from lowercase JSON strings; OTHER_CARD has no serialized name, so
 * Gson uses the constant's name.
 */
package com.mivario.eda.payment.models

import com.google.gson.annotations.SerializedName

enum class PaymentSystem {
    @SerializedName("visa")
    VISA,
    @SerializedName("mastercard")
    MASTERCARD,
    @SerializedName("mir")
    MIR,
    @SerializedName("unknown")
    UNKNOWN,
    OTHER_CARD,
}
