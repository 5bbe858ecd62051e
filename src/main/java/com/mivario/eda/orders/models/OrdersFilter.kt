/*
 * A filter option read by Gson from id and name; toString returns name for display.
 */
package com.mivario.eda.orders.models

import com.google.gson.annotations.SerializedName

class OrdersFilter {
    @SerializedName("id")
    val id: String = ""

    @SerializedName("name")
    val name: String = ""

    /**
     * The spinners show this text.
     */
    override fun toString(): String {
        return name
    }
}
