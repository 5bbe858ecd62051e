/*
 * Holds the reply to an address removal: the JSON "response" field is mapped to userAddress, which
 * getContent returns, and it stays null when that field is absent.
 */
package com.mivario.eda.adresses.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.base.BaseResponse

class UserAddressRemoveResponse : BaseResponse<UserAddress>() {

    @SerializedName("response")
    var userAddress: UserAddress ?= null
        private set

    public override fun getContent(): UserAddress? {
        return userAddress
    }
}
