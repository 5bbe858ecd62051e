package com.mivario.eda.auth.models

/**
 * Account-related constants.
 */
class EdaAccount {
    companion object {
        // The account type
        val TYPE = "com.mivario.app.eda.account"
        // The auth token type.
        val AUTH_TOKEN_TYPE = "$TYPE.AUTH_TOKEN_TYPE"
        // The token type for full account access.
        val TOKEN_FULL_ACCESS = "$TYPE.TOKEN_FULL_ACCESS"
        /**
         * Label shown for the full-access token type; the other keys derive from TYPE by suffix.
         */
        val TOKEN_FULL_ACCESS_LABEL = "Полный доступ к аккаунту Shop.example"
    }
}
