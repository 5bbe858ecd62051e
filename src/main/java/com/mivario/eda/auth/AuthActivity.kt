/*
 * Runs the sign-in screen that the account authenticator launches. onCreate keeps the
 * AccountManager response passed in the intent and shows AuthFragment. signInSuccess stores the
 * account and token, builds the result bundle and calls finish. finish reports that bundle, or a
 * cancellation when none was set, back to the waiting caller and then drops the response.
 */
package com.mivario.eda.auth

import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.Log

class AuthActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent flag set by Authenticator.addAccount; when true, signInSuccess creates the
         * account instead of only updating it.
         */
        val ADD_NEW_ACCOUNT = "add_new_account"
    }
    /**
     * Response from the requesting caller; null when the activity was started without one, and
     * then nothing is reported.
     */
    private var mAccountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    /**
     * Set by signInSuccess; finish sends it as the result, or a cancel error if it is still null.
     */
    private var mResultBundle: Bundle? = null
    private var mAccountManager: AccountManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so the style is already part of the
        // theme when the layout inflates.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        mAccountManager = AccountManager.get(this)

        mAccountAuthenticatorResponse =
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        // Tells the caller that the request is still being handled while the user signs in.
        mAccountAuthenticatorResponse?.onRequestContinued()
        // On recreation the fragment manager restores AuthFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, AuthFragment())
                .commitAllowingStateLoss()
        }
    }

    fun setAccountAuthenticatorResult(result: Bundle) {
        this.mResultBundle = result
    }

    override fun finish() {
        mAccountAuthenticatorResponse?.let { response ->
            mResultBundle?.let {
                response.onResult(it)
            } ?: run {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")

            }

        }

        // Cleared so a later finish call does not report to the caller a second time.
        mAccountAuthenticatorResponse = null
        super.finish()
    }

    fun signInSuccess(phone: String) {
        val account = Account(phone, EdaAccount.TYPE)
        val guid = EdaApp.getGuid()

        // Only the add-account flow creates the account; otherwise the account with this phone as
        // its name just gets a null password.
        if (intent.getBooleanExtra(ADD_NEW_ACCOUNT, false)) {
            mAccountManager?.addAccountExplicitly(account, null, null)
        } else {
            mAccountManager?.setPassword(account, null)
        }

        // The value from EdaApp.getGuid is stored as the full-access token and is also returned in
        // the result bundle.
        mAccountManager?.setAuthToken(account, EdaAccount.TOKEN_FULL_ACCESS, guid)

        Log.i(Authenticator.TAG, "Успешная авторизация. Token сохранен в AccountManager")

        val result = Bundle()
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        result.putString(AccountManager.KEY_AUTHTOKEN, guid)
        setAccountAuthenticatorResult(result)
        setResult(RESULT_OK)
        finish()

    }
}
