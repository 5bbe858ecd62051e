package com.mivario.eda.orders.models

import com.google.gson.annotations.SerializedName

/**
 * Any other value parses to null, so only PAID can be told apart.
 */
enum class OrderPaymentStatus {
    @SerializedName("paid")
    PAID
}
