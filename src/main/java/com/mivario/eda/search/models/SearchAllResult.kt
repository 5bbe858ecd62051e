/*
 * Gson model for a combined search reply: a shared title plus separate place and dish result
 * blocks, each keeping its empty default object when its key is absent.
 */
package com.mivario.eda.search.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.search.controllers.responses.SearchDishesResult
import com.mivario.eda.search.controllers.responses.SearchPlacesResult

/**
 * Результат поиска, возвращающий заведения и блюда
 */
class SearchAllResult {
    @SerializedName("common_title")
    val title: String = ""

    @SerializedName("places")
    var placesResult: SearchPlacesResult = SearchPlacesResult()

    @SerializedName("dishes")
    var dishesResult: SearchDishesResult = SearchDishesResult()
}
