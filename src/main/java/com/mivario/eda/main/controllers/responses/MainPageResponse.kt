/*
 * Maps the reply's response array to sections, and the content is that list. The list stays empty
 * when the field is absent.
 */
package com.mivario.eda.main.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.main.models.Section

class MainPageResponse: BaseResponse<ArrayList<Section<*>>>() {

    @SerializedName("response")
    var sections: ArrayList<Section<*>> = ArrayList()

    override fun getContent(): ArrayList<Section<*>> {
        return this.sections
    }
}
