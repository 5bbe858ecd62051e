/*
 * Gson fills cuisinesList from the JSON key "response", and getContent hands that list to the base
 * response type; the list starts empty.
 */
package com.mivario.eda.cuisines.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.cuisines.models.Cuisine

import java.util.ArrayList

class CuisinesListResponse : BaseResponse<ArrayList<Cuisine>>() {
    @SerializedName("response")
    var cuisinesList: ArrayList<Cuisine> = arrayListOf()

    override fun getContent(): ArrayList<Cuisine> {
        return cuisinesList
    }
}
