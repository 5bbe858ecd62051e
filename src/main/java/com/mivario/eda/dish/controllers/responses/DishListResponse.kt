/*
 * Gson wrapper whose response key fills dishListItem; the field starts as a new DishListItem, so
 * it stays an empty item when the key is absent.
 */
package com.mivario.eda.dish.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.dish.models.DishListItem

class DishListResponse : BaseResponse<DishListItem>() {

    @SerializedName("response")
    val dishListItem : DishListItem = DishListItem()

    override fun getContent(): DishListItem = dishListItem
}
