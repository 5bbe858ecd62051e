/*
 * Counter modifier, with a JSON-supplied upper limit and a locally tracked count.
 */
package com.mivario.eda.dish.models.modifiers

import com.google.gson.annotations.SerializedName

class ModifierCounter : Modifier(ModifierType.Counter) {

    @SerializedName("max_count")
    var maxCount: Int = 0
        private set

    /**
     * This has no serialized name, so it is a client-side quantity.
     */
    var count: Int = 0
}
