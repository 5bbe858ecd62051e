/*
 * Fetches the main page with a GET to the index endpoint and parses the reply as MainPageResponse,
 * whose content is the section list.
 */
package com.mivario.eda.main.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.main.controllers.responses.MainPageResponse
import com.mivario.eda.main.models.Section

class MainPageController: BaseController<ArrayList<Section<*>>, MainPageController>() {

    companion object {
        private const val END_POINT = "/main/index"
    }

    fun getContent() {
        getRequest(END_POINT, MainPageResponse::class.java)
    }

}
