/*
 * Gson deserializer that builds a MainPageResponse from the "response" array of the input object,
 * choosing a section class from each element's "type" string. Each element is decoded through the
 * Gson context, so any adapters registered for the section classes apply. Each decoded section is
 * appended to result.sections in input order. An element that fails to decode or has an
 * unrecognised type is printed and skipped, and the remaining elements still load.
 */
package com.mivario.eda.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.mivario.eda.main.controllers.responses.MainPageResponse
import com.mivario.eda.main.models.AdvertSection
import com.mivario.eda.main.models.CuisinesSection
import com.mivario.eda.main.models.DishesSection
import com.mivario.eda.main.models.PlacesSection
import com.mivario.eda.main.models.SocialSection
import java.lang.reflect.Type

class MainPageDeserializer : JsonDeserializer<MainPageResponse> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): MainPageResponse {
        val result = MainPageResponse()
        // With a null json or context, the response is returned as constructed, with no sections
        // added.
        if (json != null && context != null) {
            // This lookup is outside the try. A missing "response" member or a json that is not an
            // object throws out of deserialize rather than being skipped.
            val sections = json.asJsonObject.getAsJsonArray("response")
            for (section in sections) {
                try {
                    // Both "places_list_by_rating" and "places_list" decode to PlacesSection, so
                    // {"type":"places_list"} and {"type":"places_list_by_rating"} give the same
                    // class. A missing "type" throws here and is caught below.
                    when (section.asJsonObject.get("type").asString) {
                        "places_list_by_rating" -> result.sections.add(
                            context.deserialize(section, PlacesSection::class.java)
                        )
                        "cuisines_list" -> result.sections.add(
                            context.deserialize(section, CuisinesSection::class.java)
                        )
                        "advert_section" -> result.sections.add(
                            context.deserialize(section, AdvertSection::class.java)
                        )
                        "social_section" -> result.sections.add(
                            context.deserialize(section, SocialSection::class.java)
                        )
                        "places_list" -> result.sections.add(
                            context.deserialize(section, PlacesSection::class.java)
                        )
                        "dishes_list" -> result.sections.add(
                            context.deserialize(section, DishesSection::class.java)
                        )
                        else -> {
                            // This throw is caught by the catch below, like any decode failure. An
                            // unknown section is therefore logged and dropped rather than aborting
                            // the whole page.
                            throw Exception("Unknown section type: " + section.asJsonObject.get("type").asString )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }
            }
        }
        return result
    }
}
