/*
 * Drives phone sign-in and the session: it requests and validates a phone code, signs in with a
 * token and logs out. The first three methods hand a URL, string parameters and a response class
 * to postRequestDirectUrl. logOut runs its call itself, setting resultResponse and signalling
 * notifyStarted and then one of notifySucceeded or notifyFailed.
 */
package com.mivario.eda.auth.controllers

import com.mivario.eda.auth.controllers.responses.AuthCodeResponse
import com.mivario.eda.auth.controllers.responses.ValidateAuthCodeResponse
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.base.OkResponse

class AuthController : BaseController<Any, AuthController>() {
    /**
     * resend is sent as the string "true" or "false", and project is always "eda".
     */
    fun requestAuthCode(phone:String, resend: Boolean = false) {
        val params = hashMapOf("phone" to phone, "resend" to resend.toString(), "project" to "eda")
        // The code endpoints are built on EdaApp.AUTH_URL, while token sign-in and logout use
        // BASE_URL.
        postRequestDirectUrl("${EdaApp.AUTH_URL}$REQUEST_CODE_END_POINT", params, AuthCodeResponse::class.java)
    }

    fun validateAuthCode(code:String) {
        val params = hashMapOf("code" to code)
        postRequestDirectUrl("${EdaApp.AUTH_URL}$VALIDATE_CODE_END_POINT", params, ValidateAuthCodeResponse::class.java)
    }

    fun signInByToken(token: String) {
        val params = hashMapOf("token" to token)
        postRequestDirectUrl("$BASE_URL$SIGN_IN_BY_TOKEN_END_POINT", params, OkResponse::class.java)
    }

    fun logOut() {
        notifyStarted()
        try {
            // execute() is synchronous, so logOut blocks its calling thread until a response or a
            // network error arrives.
            val response =
                httpClient.newCall(getRequestWithCookies("${BASE_URL}$LOGOUT_END_POINT").build()).execute()
            if (response.isSuccessful) {
                // The unchecked cast only adapts the class literal to validateResponse's parameter
                // type.
                val result = validateResponse(response, OkResponse::class.java as Class<BaseResponse<*>>)
                resultResponse = result
                if (result.isErrorResponse) { //ошибка сервера
                    errorMessage = result.error
                    notifyFailed()
                } else { //всё прошло успешно
                    notifySucceeded()
                }
            } else { //ошибка http
                // errorMessage is not assigned here; only resultResponse carries the HTTP status
                // text.
                resultResponse = ErrorResponse(response.message())
                notifyFailed()
            }
        } catch (e: Exception) { //ошибка сети
            resultResponse = ErrorResponse("Неизвестная ошибка. Повторите запрос позже.")
            notifyFailed()
        }
    }

    companion object {
        private const val LOGOUT_END_POINT = "/users/logout"
        private const val REQUEST_CODE_END_POINT = "/100/phoneauth/request_code"
        private const val VALIDATE_CODE_END_POINT = "/100/phoneauth/validate_code"
        private const val SIGN_IN_BY_TOKEN_END_POINT = "/users/sign_in_by_token"
    }
}
