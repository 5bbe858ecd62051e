/*
 * Holds the reply to an address list request, mapping the JSON "response" array into addresses,
 * which getContent returns; the list starts out empty before parsing.
 */
package com.mivario.eda.adresses.controllers.responses

import com.google.gson.annotations.SerializedName
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.base.BaseResponse

class UserAddressesListResponse : BaseResponse<ArrayList<UserAddress>>() {

    @SerializedName("response")
    val addresses: ArrayList<UserAddress> = ArrayList()
    public override fun getContent(): ArrayList<UserAddress> {
        return addresses
    }
}
