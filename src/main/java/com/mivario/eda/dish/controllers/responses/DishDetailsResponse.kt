/*
 * Gson wrapper whose response key fills dishDetails; getContent returns it, or null when the key
 * is absent, and only deserialization sets it.
 */
package com.mivario.eda.dish.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.dish.models.DishDetails

class DishDetailsResponse : BaseResponse<DishDetails>() {

    @SerializedName("response")
    var dishDetails: DishDetails? = null
        private set

    override fun getContent(): DishDetails? = dishDetails
}
