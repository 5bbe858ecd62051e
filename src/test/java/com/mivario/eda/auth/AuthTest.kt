/*
 * Covers sign-in, sign-out and account deletion against the stub server through the Others tab,
 * AuthActivity and SettingActivity. Where Android's account manager would act, system() binds
 * AuthenticatorService itself and calls it on a separate thread, collecting every bundle the
 * authenticator sends back. Results that come later, such as after sign-in finishes, are appended
 * to the same list, which is why it is thread-safe and returned as is.
 */
package com.mivario.eda.auth

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.other.Others
import com.mivario.eda.other.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /** The account manager service's part: binds the app's authenticator and calls it on a binder thread. */
    private fun system(call: IAccountAuthenticator.(IAccountAuthenticatorResponse) -> Unit): List<Bundle> {
        // Grants the permission the account manager holds when it calls an authenticator.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val binder = Robolectric.setupService(AuthenticatorService::class.java).onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        val answers = CopyOnWriteArrayList<Bundle>()
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(result: Bundle) { answers += result }
            override fun onRequestContinued() {}
            override fun onError(code: Int, message: String?) { answers += Bundle().apply { putString("error", message) } }
        }
        // The call runs off the main thread as a binder call would; join only waits for answers
        // given during the call itself.
        Thread { IAccountAuthenticator.Stub.asInterface(binder).call(response) }.apply { start(); join() }
        return answers
    }

    private fun AuthActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun AuthActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun AuthActivity.step() = findViewById<ViewFlipper>(R.id.flipper).displayedChild
    /**
     * Checks both consent boxes, the user agreement and the data one.
     */
    private fun AuthActivity.consent() = listOf(R.id.allowUserAgreement, R.id.allowMyData).forEach { findViewById<CheckBox>(it).isChecked = true }

    @Test
    fun otherTabSignsInThroughTheAuthenticatorAndASecondAccountIsRefused() = with(Others) {
        val main = open()
        menu(main.get()).getChildAt(0).performClick()
        // Android's part: the account manager asks the authenticator and starts the intent it returns
        val answers = system { addAccount(it, EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS, null, Bundle()) }
        val auth = Robolectric.buildActivity(AuthActivity::class.java, answers.single().getParcelable(AccountManager.KEY_INTENT)).setup().get()
        auth.type(R.id.phone, "9990002701")
        auth.consent()
        auth.tap(R.id.get_auth_code_button)
        until { auth.step() == AuthFragment.SIGN_IN_VIEW }
        // The stub keeps the last code it sent per number, looked up by the ten digits without +7.
        auth.type(R.id.sign_in_code, Backend.server.lastSmsCode("9990002701"))
        auth.tap(R.id.validate_auth_code_button)
        until { auth.isFinishing }
        // The account is stored under the full number with +7.
        assertEquals(listOf("+79990002701"), accounts)
        // Once sign-in finishes, the authenticator sends the account name as a later result, so it
        // is the last answer.
        assertEquals("+79990002701", answers.last().getString(AccountManager.KEY_ACCOUNT_NAME))
        assertEquals("+79990002701", Backend.server.userOf(EdaApp.getGuid()))
        // Pausing and resuming MainActivity makes the menu's first row show the signed-in number.
        main.pause().resume()
        until { menu(main.get()).titles().first() == "+79990002701" }

        val again = system { addAccount(it, EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS, null, Bundle()) }
        // A second account is refused with a toast and an answer without an intent, so no sign-in
        // screen opens.
        until { ShadowToast.getTextOfLatestToast() == "Аккаунт Kitchenhub.example уже добавлен." }
        assertFalse(again.single().containsKey(AccountManager.KEY_INTENT))
    }

    @Test
    fun signInFormRules() = with(Others) {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.tap(R.id.get_auth_code_button)
        assertEquals("Введите номер телефона", auth.findViewById<EditText>(R.id.phone).error)
        auth.type(R.id.phone, "9990002704")
        // The field formats ten typed digits as 999 000-27-04.
        assertEquals("999 000-27-04", auth.findViewById<EditText>(R.id.phone).text.toString())
        // both consents are needed before a code is requested
        auth.tap(R.id.get_auth_code_button)
        // Consents are checked in order, the agreement first and then the data terms, and no code
        // is sent until both pass.
        assertEquals("Необходимо согласиться с Пользовательским соглашением", message())
        auth.findViewById<CheckBox>(R.id.allowUserAgreement).isChecked = true
        auth.tap(R.id.get_auth_code_button)
        assertEquals("Необходимо согласиться с условиями отправки данных.", message())
        assertNull(Backend.server.lastSmsCode("9990002704"))
        // a number that is not 10 digits is refused by the server; the form stays on the phone step
        auth.consent()
        auth.type(R.id.phone, "99900027")
        auth.tap(R.id.get_auth_code_button)
        // The button is re-enabled once the server's refusal of the eight-digit number has been
        // handled.
        until { auth.findViewById<View>(R.id.get_auth_code_button).isEnabled }
        assertEquals(AuthFragment.SIGN_UP_VIEW, auth.step())
        auth.type(R.id.phone, "9990002704")
        auth.tap(R.id.get_auth_code_button)
        until { auth.step() == AuthFragment.SIGN_IN_VIEW }
        // the code: required, at least 2 characters, checked by the server
        auth.tap(R.id.validate_auth_code_button)
        assertEquals("Введите код.", auth.findViewById<EditText>(R.id.sign_in_code).error)
        auth.type(R.id.sign_in_code, "1")
        auth.tap(R.id.validate_auth_code_button)
        // One character fails at once with Код введен неверно, before any server reply.
        assertEquals("Код введен неверно.", auth.findViewById<EditText>(R.id.sign_in_code).error)
        val code = Backend.server.lastSmsCode("9990002704")
        // Makes a code that is surely wrong: 1234 becomes 1235, and 9999 wraps to 0000.
        auth.type(R.id.sign_in_code, "%04d".format((code.toInt() + 1) % 10000))
        auth.tap(R.id.validate_auth_code_button)
        until { ShadowToast.getTextOfLatestToast() == "Неверный код" }
        // resend only after the 60 s throttle, then by a call
        val again = auth.findViewById<TextView>(R.id.request_code_again)
        // At 50 s the link is still disabled and shows a countdown; by 61 s it is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertFalse(again.isEnabled)
        assertTrue(again.text.startsWith("Мне не пришел код ("))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(again.isEnabled)
        again.performClick()
        // After the resend, the information text announces a robot call and the code field's hint
        // changes.
        until { auth.findViewById<TextView>(R.id.request_code_information).text.startsWith("Сейчас вам позвонит робот") }
        assertEquals("Код из повторного СМС", auth.findViewById<EditText>(R.id.sign_in_code).hint.toString())
    }

    @Test
    fun signOutFromTheOtherTabLogsOutOnTheServer() = with(Others) {
        signIn("+79990002801")
        val main = open().get()
        val list = menu(main)
        assertEquals("+79990002801", list.titles().first())
        // The sign-out button sits in the first menu row and asks for confirmation first.
        list.getChildAt(0).findViewById<View>(R.id.login_btn).performClick()
        assertEquals("Вы действительно хотите выйти?", message())
        answer()
        // ShadowAccountManager removes at once; the test makes the check Android makes first
        val allowed = system { getAccountRemovalAllowed(it, Account("+79990002801", EdaAccount.TYPE)) }
        assertTrue(allowed.single().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        // By the time Android would ask, the server already has no user for this device.
        assertNull(Backend.server.userOf(EdaApp.getGuid()))
        // The first row goes back to offering sign-in.
        until { list.titles().first() == "Авторизация" }
        assertEquals(emptyList<String>(), accounts)
    }

    @Test
    fun deleteAccountFromSettingsDeletesTheUserOnTheServer() = with(Others) {
        signIn("+79990003001")
        val main = open().get()
        // The Настройки row starts SettingActivity, which is built here from the intent it
        // started.
        menu(main).row("Настройки").performClick()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.remove_account_button).performClick()
        // A warning that the action cannot be undone is confirmed before anything is deleted.
        assertTrue(message().startsWith("Данное действие невозможно будет отменить."))
        answer()
        until { settings.isFinishing }
        assertEquals(emptyList<String>(), accounts)
        // Deletion goes through users/destroy, drops the device's binding and removes the user by
        // number from the stub.
        assertTrue(Backend.server.paths().contains("GET /eda/200/users/destroy"))
        assertNull(Backend.server.userOf(EdaApp.getGuid()))
        assertFalse(Backend.server.state.users.containsKey("+79990003001"))
    }
}
