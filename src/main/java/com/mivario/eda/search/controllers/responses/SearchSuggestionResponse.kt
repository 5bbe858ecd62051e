/*
 * Gson reads the JSON "response" array of hint strings into the list. If the key is absent, the
 * list stays empty.
 */
package com.mivario.eda.search.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse

class SearchSuggestionResponse : BaseResponse<ArrayList<String>>() {
    @SerializedName("response")
    var suggestions: ArrayList<String> = arrayListOf()

    override fun getContent(): ArrayList<String> {
        return suggestions
    }
}
