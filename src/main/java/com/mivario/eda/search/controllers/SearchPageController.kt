/*
 * Requests the search landing page and parses it with the main page's response class, so the
 * result is a list of sections.
 */
package com.mivario.eda.search.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.main.controllers.responses.MainPageResponse
import com.mivario.eda.main.models.Section

class SearchPageController : BaseController<ArrayList<Section<*>>, SearchPageController>() {

    companion object {

        private const val SEARCH_PAGE_END_POINT = "/search/page"
    }

    fun getSearchPage() {
        getRequest(SEARCH_PAGE_END_POINT, MainPageResponse::class.java)
    }
}
