/*
 * Holds a city's key, display name and selected flag as read by Gson, and the no-argument
 * constructor leaves them as empty strings and false.
 */
package com.mivario.eda.geoposition.models

import com.google.gson.annotations.SerializedName

class City {

    @SerializedName("key")
    var key: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("selected")
    var selected: Boolean = false

    constructor()

    /**
     * Only key and name are set here, so selected stays false.
     */
    constructor(key: String, name: String) {
        this.key = key
        this.name = name
    }

    override fun toString(): String {
        return "City(key='$key', name='$name', selected=$selected)"
    }
}
