/*
 * Gson wrapper for the review-list reply. It maps the "response" object to MyOrderReviewListItems
 * and exposes that as the content.
 */
package com.mivario.eda.reviews.orders.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.reviews.orders.models.MyOrderReviewListItems

class MyOrderReviewResponse : BaseResponse<MyOrderReviewListItems>() {

    /**
     * Remains null when the reply has no "response" key, and getContent then returns null.
     */
    @SerializedName("response")
    var myOrderReviewListItems: MyOrderReviewListItems? = null

    override fun getContent(): MyOrderReviewListItems? {
        return myOrderReviewListItems
    }

}
