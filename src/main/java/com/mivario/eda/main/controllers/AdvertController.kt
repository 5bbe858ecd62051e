/*
 * Reports a follower action on a post. It sends the post id as the post_id parameter in a POST to
 * the log endpoint and parses the reply as AdvertResponse.
 */
package com.mivario.eda.main.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.main.controllers.responses.AdvertResponse

class AdvertController: BaseController<String, AdvertController>() {

    companion object {
        private const val LOG_FOLLOWER_END_POINT = "/news/log_follower"
        /**
         * Each call returns a new controller, not a shared one.
         */
        fun getInstance() = AdvertController()
    }

    fun logFollower(postId: String) {
        val params = HashMap<String, String>().also {
            it["post_id"] = postId
        }

        postRequest(LOG_FOLLOWER_END_POINT, params, AdvertResponse::class.java)
    }
}
