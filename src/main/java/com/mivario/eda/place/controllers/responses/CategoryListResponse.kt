/*
 * Exposes the dish categories found under the JSON key response as this response's content.
 */
package com.mivario.eda.place.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.place.models.DishCategory

class CategoryListResponse : BaseResponse<ArrayList<DishCategory>>() {
    @SerializedName("response")
    val categoryList = ArrayList<DishCategory>()

    /**
     * Returns the list, which stays empty when the key is absent.
     */
    override fun getContent(): ArrayList<DishCategory>? {
            return categoryList
        }
}
