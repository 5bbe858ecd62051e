/*
 * Requests the cuisine list and parses the reply as CuisinesListResponse. A query flag limits it
 * to discounted cuisines, so getContent(true) requests "/cuisines/list/?&discounted_only=1" and
 * the default requests the same path ending in 0.
 */
package com.mivario.eda.cuisines.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.cuisines.controllers.responses.CuisinesListResponse
import com.mivario.eda.cuisines.models.Cuisine

import java.util.ArrayList

class CuisinesListController : BaseController<ArrayList<Cuisine>, CuisinesListController>() {

    fun getContent(discountedOnly: Boolean = false) {
        getRequest(END_POINT + (if (discountedOnly) 1 else 0), CuisinesListResponse::class.java)
    }

    companion object {
        private const val END_POINT = "/cuisines/list/?&discounted_only="

        /**
         * Each access builds a new controller rather than sharing one.
         */
        val instance: CuisinesListController
            get() = CuisinesListController()
    }
}
