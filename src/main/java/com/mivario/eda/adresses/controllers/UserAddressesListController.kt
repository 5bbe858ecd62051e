/*
 * Requests the saved address list through getRequest, with the reply parsed as
 * UserAddressesListResponse; instance returns a new controller on every read, so register
 * listeners and call getAddresses on one object.
 */
package com.mivario.eda.adresses.controllers

import com.mivario.eda.adresses.controllers.responses.UserAddressesListResponse
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.base.BaseController

class UserAddressesListController :
    BaseController<ArrayList<UserAddress>, UserAddressesListController>() {
    fun getAddresses() {
        getRequest(END_POINT, UserAddressesListResponse::class.java)
    }

    companion object {
        private const val END_POINT = "/user_addresses/list"
        val instance: UserAddressesListController
            get() = UserAddressesListController()
    }
}
