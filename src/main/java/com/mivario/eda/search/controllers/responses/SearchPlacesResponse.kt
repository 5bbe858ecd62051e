/*
 * Gson fills the field from the JSON "response" key. It is declared with the concrete subclass, so
 * Gson builds Place elements, and getContent returns it as SearchResult.
 */
package com.mivario.eda.search.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.place.models.Place
import com.mivario.eda.search.models.SearchResult

class SearchPlacesResponse : BaseResponse<SearchResult<Place>>() {
    @SerializedName("response")
    var result: SearchPlacesResult = SearchPlacesResult()

    override fun getContent(): SearchResult<Place> {
        return result
    }
}
