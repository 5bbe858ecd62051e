package com.mivario.eda.search.controllers

import android.net.Uri
import com.mivario.eda.base.BaseController
import com.mivario.eda.search.controllers.responses.SearchSuggestionResponse

class SearchSuggestionController : BaseController<ArrayList<String>, SearchSuggestionController>() {

    companion object {

        private const val SUGGESTIONS_END_POINT = "/search/hints/?q="
    }

    /**
     * The query is appended URL-encoded after "q=". The result is a list of hint strings.
     */
    fun getSuggestions(query: String) {
        val endPoint = SUGGESTIONS_END_POINT + Uri.encode(query)
        getRequest(endPoint, SearchSuggestionResponse::class.java)
    }
}
