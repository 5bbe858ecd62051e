/*
 * Gson deserializer that reads a JSON array of modifiers and decodes each element, through the
 * context, into the Modifier subclass named by its "type" string, keeping input order.
 */
package com.mivario.eda.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.mivario.eda.dish.models.modifiers.Modifier
import com.mivario.eda.dish.models.modifiers.ModifierCounter
import com.mivario.eda.dish.models.modifiers.ModifierGroup
import com.mivario.eda.dish.models.modifiers.ModifierMulti
import com.mivario.eda.dish.models.modifiers.ModifierUnit
import java.lang.reflect.Type

class ModifiersDeserializer : JsonDeserializer<List<Modifier>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<Modifier> {
        val result: MutableList<Modifier> = mutableListOf()
        // A null json or context yields an empty list.
        if (json != null && context != null) {
            val modifiers = json.asJsonArray
            for (modifier in modifiers) {
                // Matching is case-sensitive, and a type outside the four names is skipped
                // silently. A missing "type" or a non-object element throws, since nothing here
                // catches.
                when (modifier.asJsonObject.get("type").asString) {
                    "Counter" -> result.add(context.deserialize(modifier, ModifierCounter::class.java))
                    "Unit" -> result.add(context.deserialize(modifier, ModifierUnit::class.java))
                    "Group" -> result.add(context.deserialize(modifier, ModifierGroup::class.java))
                    "Multi" -> result.add(context.deserialize(modifier, ModifierMulti::class.java))
                }
            }
        }
        return result
    }
}
