/*
 * Asks the server to delete the account by sending a GET to REMOVE_ACCOUNT_END_POINT. Progress and
 * outcome reach the listeners registered on BaseController.
 */
package com.mivario.eda.auth.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse

class AccountRemoveController : BaseController<Any, AccountRemoveController>() {

    fun removeAccount() {
        // A plain GET request is used.
        getRequest(REMOVE_ACCOUNT_END_POINT, OkResponse::class.java)
    }

    companion object {
        private const val REMOVE_ACCOUNT_END_POINT = "/users/destroy"
    }
}
