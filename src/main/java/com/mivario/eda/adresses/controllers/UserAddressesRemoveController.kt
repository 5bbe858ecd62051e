/*
 * Removes one saved address by posting its id under the key "id" and expecting a
 * UserAddressRemoveResponse. instance yields a fresh controller on each read, so the adapter
 * registers its listener and calls removeAddress in one chained expression.
 */
package com.mivario.eda.adresses.controllers

import com.mivario.eda.adresses.controllers.responses.UserAddressRemoveResponse
import com.mivario.eda.base.BaseController

class UserAddressesRemoveController :
    BaseController<UserAddressRemoveResponse, UserAddressesRemoveController>() {

    fun removeAddress(id: String) {
        postRequest(
            END_POINT,
            hashMapOf("id" to id),
            UserAddressRemoveResponse::class.java
        )
    }

    companion object {
        private const val END_POINT = "/user_addresses/remove"

        val instance: UserAddressesRemoveController
            get() = UserAddressesRemoveController()
    }
}
