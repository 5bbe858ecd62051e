/*
 * Implements the system account authenticator for this app's account type. addAccount either hands
 * back an intent for AuthActivity or, if an account of the type already exists, shows a toast and
 * returns an empty bundle. Account removal first logs the user out through AuthController, and the
 * logout outcome decides the answer. Feature checks always answer false, and credential, token and
 * property requests return null.
 */
package com.mivario.eda.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.mivario.eda.auth.controllers.AuthController
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener

class Authenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    companion object {
        val TAG = "EDA_AUTH"
    }

    private val mAccountManager: AccountManager = AccountManager.get(context)

    override fun getAuthTokenLabel(authTokenType: String?): String? {
        // The full-access type gets its fixed label; any other type is shown as its name followed
        // by a fixed suffix, so a null type becomes the text "null" plus that suffix.
        return if (EdaAccount.TOKEN_FULL_ACCESS.equals(authTokenType)) {
            EdaAccount.TOKEN_FULL_ACCESS_LABEL
        } else {
            "$authTokenType (Полный доступ)"
        }
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?
    ): Bundle {
        val result = Bundle()
        // No feature is ever reported as supported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle? {
        val result = Bundle()
        val accounts = mAccountManager.getAccountsByType(accountType)
        // Only one account of this type is allowed; a sign-in intent is returned only while none
        // exists yet.
        if (accounts.isEmpty()) {
            val intent = Intent(context, AuthActivity::class.java).apply {
                putExtra(AuthActivity.ADD_NEW_ACCOUNT, true)
                putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
                putExtra(EdaAccount.AUTH_TOKEN_TYPE, authTokenType)
                // The response travels with the intent so that AuthActivity.finish can report the
                // outcome to the original caller.
                putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            }
            result.putParcelable(AccountManager.KEY_INTENT, intent)
        } else {
            // The toast is posted to the main looper: this runs on a binder thread without one.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "Аккаунт Kitchenhub.example уже добавлен.", Toast.LENGTH_SHORT).show()
            }
        }
        // When an account already exists, the bundle is empty, so the caller gets neither an
        // account nor an intent.
        return result

    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? {
        return null
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        // No token is issued here: callers get null instead of a token or a sign-in intent.
        return null
    }

    override fun getAccountRemovalAllowed(response: AccountAuthenticatorResponse, account: Account): Bundle? {
        val result = super.getAccountRemovalAllowed(response, account)
        // Logout runs only when the base answer is a plain yes/no; an answer that carries an
        // intent is returned untouched.
        if (result != null && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT) && !result.containsKey(AccountManager.KEY_INTENT)) {
            AuthController()
                .registerListener(object : DataLoadListener {
                    override fun onSucceeded(controller: BaseController<*, *>) {
                        // Each listener unregisters itself, so the one-off controller keeps no
                        // reference to it.
                        controller.unregisteredListener(this)
                        // logOut runs on this thread, so these writes land before the bundle is
                        // returned.
                        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true)
                    }

                    override fun onFailed(controller: BaseController<*, *>) {
                        controller.unregisteredListener(this)
                        // A failed logout blocks removal by overwriting the answer with false.
                        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
                    }

                    override fun onStarted(controller: BaseController<*, *>) {

                    }
                })
                .logOut()
        }
        return result
    }
}
