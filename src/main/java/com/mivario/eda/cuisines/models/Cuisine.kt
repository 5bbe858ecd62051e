/*
 * Gson-mapped cuisine with an id, a name and an image URL; toString returns the name, so a cuisine
 * displays by its name.
 */
package com.mivario.eda.cuisines.models

import com.google.gson.annotations.SerializedName

class Cuisine(
    @SerializedName("id")
    var id: String,
    @SerializedName("name")
    var name: String,
) {
    @SerializedName("image_url")
    val imageUrl: String = ""

    override fun toString(): String {
        return name
    }
}
