/*
 * Base model for a dish modifier read from JSON via Gson. Each subclass fixes the ModifierType it
 * passes up, and that type tells callers which subclass they hold.
 */
package com.mivario.eda.dish.models.modifiers

import com.google.gson.annotations.SerializedName

/**
 * The type comes only from the constructor, so a subclass pins it and callers can branch on it
 * before casting.
 */
open class Modifier(val type: ModifierType = ModifierType.Unit) {

    @SerializedName("id")
    val id: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("price")
    var price: Int = 0
        /**
         * The private setter leaves writes to Gson's reflection alone.
         */
        private set

    @SerializedName("is_required")
    var isRequired: Boolean = false
        private set

    enum class ModifierType {
        Group,
        Unit,
        Counter,
        Multi,
    }
}
