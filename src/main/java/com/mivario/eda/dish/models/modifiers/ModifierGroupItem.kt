/*
 * One option inside a single-choice group, with a mutable selection flag that starts from JSON.
 */
package com.mivario.eda.dish.models.modifiers

import com.google.gson.annotations.SerializedName

class ModifierGroupItem {

    @SerializedName("id")
    val id: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("price")
    var price: Int = 0
        private set

    /**
     * This stays publicly settable so the owning group's resetSelected and callers can toggle it.
     */
    @SerializedName("is_selected")
    var isSelected: Boolean = false
}
