/*
 * Wraps two checkout requests from the base controller: a GET for a place's checkout form, read as
 * CheckoutPrepareResponse, and a POST that submits the order fields, read as
 * CheckoutResultResponse.
 */
package com.mivario.eda.checkout.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.checkout.controllers.responses.CheckoutPrepareResponse
import com.mivario.eda.checkout.controllers.responses.CheckoutResultResponse

class CheckoutController : BaseController<Any, CheckoutController>() {
    companion object {
        /**
         * For example, placeId "12" produces "/checkout/prepare_form/?place_id=12".
         */
        private const val GET_CHECKOUT_FORM_END_POINT = "/checkout/prepare_form/?place_id=%s"
        private const val CHECKOUT_END_POINT = "/checkout/checkout"
    }

    fun getForm(placeId: String) {
        getRequest(
            String.format(GET_CHECKOUT_FORM_END_POINT, placeId),
            CheckoutPrepareResponse::class.java
        )
    }

    /**
     * The args map is handed unchanged to postRequest as the request data.
     */
    fun checkout(args: HashMap<String, String>) {
        postRequest(
            CHECKOUT_END_POINT, args, CheckoutResultResponse::class.java
        )
    }
}
