/*
 * Exposes the account authenticator to the system: onCreate builds it on the application context,
 * and onBind returns its binder.
 */
package com.mivario.eda.auth

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AuthenticatorService: Service() {
    private var mAuthenticator: Authenticator? = null

    override fun onCreate() {
        super.onCreate()
        mAuthenticator = Authenticator(applicationContext)
    }

    override fun onBind(intent: Intent): IBinder {
        return mAuthenticator!!.iBinder
    }
}
