/*
 * A menu category read from JSON; outside code can read but not change its selected flag.
 */
package com.mivario.eda.place.models

import com.google.gson.annotations.SerializedName

class DishCategory {
    @SerializedName("id")
    val id: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("is_selected")
    var isSelected: Boolean = false
        private set
}
