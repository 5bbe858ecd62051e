/*
 * Fetches one push announcement by id: the id is formatted into the endpoint query, and the
 * inherited getRequest parses the reply as an AnnounceResponse.
 */
package com.mivario.eda.announcements.controllers

import com.mivario.eda.announcements.controllers.responses.AnnounceResponse
import com.mivario.eda.announcements.models.Announce
import com.mivario.eda.base.BaseController

class AnnounceController: BaseController<Announce, AnnounceController>() {
    companion object {
        private const val END_POINT = "/push_announcements/get?id=%s"
    }

    fun getAnnounce(announceId: String) {
        getRequest(END_POINT.format(announceId), AnnounceResponse::class.java)
    }
}
