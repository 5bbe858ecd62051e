/*
 * Starts a GET for the delivery prices of one place and one address, with the reply typed as
 * AddressDeliveryPriceResponse; sending the request and handling the reply are left to the base
 * getRequest.
 */
package com.mivario.eda.checkout.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.checkout.controllers.responses.AddressDeliveryPriceResponse

class AddressDeliveryPriceController :
    BaseController<Any, AddressDeliveryPriceController>() {
    companion object {
        private const val END_POINT = "/checkout/resolve_prices?place_id=%s&address_id=%s"
    }

    /**
     * For example, placeId "12" and addressId "7" produce
     * "/checkout/resolve_prices?place_id=12&address_id=7".
     */
    fun getDeliveryPrice(placeId: String, addressId: String) {
        getRequest(
            String.format(END_POINT, placeId, addressId),
            AddressDeliveryPriceResponse::class.java
        )
    }
}
