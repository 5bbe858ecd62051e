/*
 * Requests replacement API addresses from the fixed ENDPOINT URL and parses the reply as
 * AntiBanNewUrlsResponse; the outcome reaches listeners registered on the controller.
 */
package com.mivario.eda.utils.antiban.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.utils.antiban.controllers.responses.AntiBanNewUrlsResponse

class AntiBanController : BaseController<Any, AntiBanController>() {
    companion object {
        private const val ENDPOINT = "https://api-gateway.example/eda-urls"
    }

    fun getNewEndpoint() {
        getRequestDirectUrl(ENDPOINT, AntiBanNewUrlsResponse::class.java)
    }
}
