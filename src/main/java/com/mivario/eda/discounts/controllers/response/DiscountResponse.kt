/*
 * Gson maps the JSON "response" field to discounts, and getContent returns that list; if the field
 * is absent, the initial empty list is kept.
 */
package com.mivario.eda.discounts.controllers.response

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.discounts.models.PlaceDiscounts

class DiscountResponse : BaseResponse<ArrayList<PlaceDiscounts>>() {

    @SerializedName("response")
    var discounts: ArrayList<PlaceDiscounts> = arrayListOf()

    override fun getContent(): ArrayList<PlaceDiscounts>? {
        return discounts
    }
}
