/*
 * Delivery availability and prices for an address, as read from JSON.
 */
package com.mivario.eda.checkout.models

import com.google.gson.annotations.SerializedName

class AddressDeliveryPrice {

    /**
     * Both flags have private setters, so outside code can only read them; Gson fills the fields
     * directly.
     */
    @SerializedName("deliveryAvailable")
    var deliveryAvailable: Boolean = false
        private set

    @SerializedName("deliveryPriceUnknown")
    var deliveryPriceUnknown: Boolean = false
        private set

    //Цена минимальной корзины
    @SerializedName("minimumPrice")
    var minimumPrice = 0

    @SerializedName("deliveryPrice")
    var deliveryPrice = 0

}
