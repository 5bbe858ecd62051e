/*
 * Lists the section kinds of the main page. Each JSON type string maps to an enum constant that
 * also carries a numeric value from 0 to 5.
 */
package com.mivario.eda.main.models

import com.google.gson.annotations.SerializedName

/**
 * Типы секций встречающихся на превью главной страницы
 */
enum class SectionType(val value: Int) {
    /**
     * Список кухонь.
     */
    @SerializedName("cuisines_list") CuisinesList(0),
    @SerializedName("places_list") PlacesList(1),
    @SerializedName("dishes_list") DishesList(2),
    @SerializedName("social_section") SocialSection(3),
    @SerializedName("advert_section") AdvertSection(4),
    @SerializedName("places_list_by_rating") PlacesListByRating(5)
}
