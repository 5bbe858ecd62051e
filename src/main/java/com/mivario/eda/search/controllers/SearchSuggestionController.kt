package com.mivario.eda.search.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.search.controllers.responses.SearchSuggestionResponse

class SearchSuggestionController : BaseController<ArrayList<String>, SearchSuggestionController>() {

    companion object {

        private const val SUGGESTIONS_END_POINT = "/search/hints/?q="
    }

    /**
     * The query is appended as given after "q=". The result is a list of hint strings.
     */
    fun getSuggestions(query: String) {
        val endPoint = SUGGESTIONS_END_POINT + query
        getRequest(endPoint, SearchSuggestionResponse::class.java)
    }
}
