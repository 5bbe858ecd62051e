package com.mivario.eda.dish.models

import com.google.gson.annotations.SerializedName

/**
 * One row of the energy table on the dish page.
 */
class DishEnergy {

    @SerializedName("label")
    val label: String = ""

    @SerializedName("value")
    val value: String = ""
}
