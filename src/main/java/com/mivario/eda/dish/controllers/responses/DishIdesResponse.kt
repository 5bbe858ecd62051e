/*
 * Gson wrapper whose response key fills the id list; getContent returns it, or null when the key
 * is absent.
 */
package com.mivario.eda.dish.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse

class DishIdesResponse : BaseResponse<java.util.ArrayList<Int>>() {

    @SerializedName("response")
    var dishIdes: ArrayList<Int>? = null
        private set

    override fun getContent(): ArrayList<Int>? = dishIdes
}
