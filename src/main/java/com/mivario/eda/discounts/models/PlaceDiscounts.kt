/*
 * Adds a discount text to Place, read by Gson from the "discounts" key; it is empty by default.
 */
package com.mivario.eda.discounts.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.place.models.Place

class PlaceDiscounts : Place() {

    @SerializedName("discounts")
    var discounts: String = ""
}
