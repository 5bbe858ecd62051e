/*
 * Gson fills the field from the JSON "response" key. It is declared with the concrete subclass,
 * which pins Gson's element type to Dish.
 */
package com.mivario.eda.search.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.search.models.SearchResult

class SearchDishesResponse : BaseResponse<SearchResult<Dish>>() {
    @SerializedName("response")
    var result: SearchDishesResult = SearchDishesResult()

    override fun getContent(): SearchResult<Dish> {
        return result
    }
}
