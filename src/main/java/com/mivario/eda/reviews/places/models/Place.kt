/*
 * Describes the place whose reviews are listed, with each field mapped from its JSON key and
 * Sharing holding a text and url pair.
 */
package com.mivario.eda.reviews.places.models

import com.google.gson.annotations.SerializedName

class Place {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("is_hidden")
    var isHidden: Boolean = false

    @SerializedName("name")
    var name: String = "Restaurant name"

    @SerializedName("type")
    var type: String = ""

    @SerializedName("city")
    val city: String = ""

    @SerializedName("sharing")
    var sharing: Sharing = Sharing()

    @SerializedName("image_url")
    var imageUrl: String = ""

    /**
     * The rating is kept as a string, such as "0.0", while id is an Int.
     */
    @SerializedName("rating")
    var rating: String = "0.0"

    /**
     * Sharing is an inner class, so each instance is bound to an enclosing Place.
     */
    inner class Sharing {
        @SerializedName("text")
        var text: String = ""

        @SerializedName("url")
        var url: String = ""
    }
}
