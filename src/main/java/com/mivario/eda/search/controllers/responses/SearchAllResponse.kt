/*
 * Gson reads the JSON "response" object into the field, and getContent returns it. If that key is
 * absent, the empty default stays.
 */
package com.mivario.eda.search.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.search.models.SearchAllResult

class SearchAllResponse : BaseResponse<SearchAllResult>() {
    @SerializedName("response")
    var searchAllResult: SearchAllResult = SearchAllResult()

    override fun getContent(): SearchAllResult {
        return searchAllResult
    }
}
