/*
 * Wraps a delivery-price reply: the JSON "response" object becomes an AddressDeliveryPrice, which
 * getContent hands to BaseResponse's callers.
 */
package com.mivario.eda.checkout.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.checkout.models.AddressDeliveryPrice

class AddressDeliveryPriceResponse : BaseResponse<AddressDeliveryPrice>() {

    @SerializedName("response")
    val addressDeliveryPrice: AddressDeliveryPrice? = null

    override fun getContent(): AddressDeliveryPrice? =
        addressDeliveryPrice

}
