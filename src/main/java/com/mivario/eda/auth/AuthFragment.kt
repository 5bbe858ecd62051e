/*
 * Runs phone-number sign-in in two steps on one ViewFlipper: the first screen takes a phone number
 * and two agreement checkboxes and requests a code, and the second screen takes that code. Each
 * network step builds a fresh AuthController and registers a DataLoadListener that unregisters
 * itself on success or failure. The listeners touch views only while isAdded holds. A requested
 * code flips to the code screen and starts a countdown from the server's throttle before a resend
 * is allowed. A validated code yields a phone and token that signIn exchanges, finishing the
 * activity on success, while a text watcher keeps the phone field grouped through formatPhone.
 */
package com.mivario.eda.auth

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.mivario.eda.R
import com.mivario.eda.auth.controllers.AuthController
import com.mivario.eda.auth.models.AuthRequestCode
import com.mivario.eda.auth.models.AuthValidateCode
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener

class AuthFragment : BaseFragment() {

    /**
     * Child indices of the flipper, so the layout's children must stay in this order: the phone
     * screen at 0 and the code screen at 1.
     */
    companion object {
        const val SIGN_IN_VIEW = 1
        const val SIGN_UP_VIEW = 0
    }

    private lateinit var flipper: ViewFlipper
    private lateinit var signUpProgressBar: ProgressBar
    private lateinit var editPhone: EditText
    private lateinit var signInCode: EditText
    private lateinit var getAuthCodeButton: Button
    private lateinit var validateAuthCodeButton: Button
    private lateinit var requestAuthCodeAgain: Button
    private lateinit var allowMyData: CheckBox
    private lateinit var allowMyDataText: TextView
    private lateinit var userAgreementCheck: CheckBox
    private lateinit var userAgreementText: TextView
    private lateinit var rulesAgreementLayout: LinearLayout
    private lateinit var requestCodeInformation: TextView
    private lateinit var wrongPhone: TextView
    /**
     * Replaced by each successful code request and cancelled when the user goes back to change the
     * phone.
     */
    private lateinit var requestCodeAgainTimer: CountDownTimer

    /**
     * Text equal to this value is never reformatted by the phone watcher.
     */
    private val phone = ""
    /**
     * Starts true and is reset to true on going back to the phone screen, while a resend sets it
     * false; only getAuthCode's failure handler reads it.
     */
    private var activateThroughCall = true
    /**
     * Guards the watcher against reacting to its own setText; the finally block clears it after
     * every call.
     */
    private var isPhoneChanging = false

    /**
     * Relies on onCreateView having already assigned toolbar, and the fragment lifecycle runs that
     * first.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).setTitle(R.string.authorization)
    }

    /**
     * Binds every view and wires all listeners; nothing is requested until the user taps the
     * get-code button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_auth, container, false)
        toolbar = view.findViewById(R.id.toolbar)

        flipper = view.findViewById(R.id.flipper)
        signUpProgressBar = view.findViewById(R.id.sign_up_progress)
        editPhone = view.findViewById(R.id.phone)
        signInCode = view.findViewById(R.id.sign_in_code)
        allowMyData = view.findViewById(R.id.allowMyData)
        allowMyDataText = view.findViewById(R.id.allowMyDataText)
        userAgreementCheck = view.findViewById(R.id.allowUserAgreement)
        userAgreementText = view.findViewById(R.id.allowUserAgreementText)
        rulesAgreementLayout = view.findViewById(R.id.rulesAgreementLayout)
        requestCodeInformation = view.findViewById(R.id.request_code_information)
        wrongPhone = view.findViewById(R.id.wrongPhone)
        getAuthCodeButton = view.findViewById(R.id.get_auth_code_button)
        validateAuthCodeButton = view.findViewById(R.id.validate_auth_code_button)
        requestAuthCodeAgain = view.findViewById(R.id.request_code_again)

        isUpButtonVisible = false

        allowMyDataText.movementMethod = LinkMovementMethod.getInstance()
        userAgreementText.movementMethod = LinkMovementMethod.getInstance()

        // Undoes the code screen: the phone form and agreements return, the countdown stops, and
        // the resend button stays visible but disabled until a later countdown ends. cancel()
        // needs the timer to exist, and getAuthCode's success handler creates it in the same step
        // that flips to the code screen.
        wrongPhone.setOnClickListener {
            activateThroughCall = true
            editPhone.isEnabled = true
            getAuthCodeButton.isEnabled = true
            rulesAgreementLayout.visibility = View.VISIBLE
            requestCodeAgainTimer.cancel()
            requestAuthCodeAgain.visibility = View.VISIBLE
            requestAuthCodeAgain.isEnabled = false
            signInCode.setHint(R.string.reg_code_description_1)
            flipper.displayedChild = SIGN_UP_VIEW
        }

        editPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                try {
                    if (s.toString() != phone && !isPhoneChanging) {
                        isPhoneChanging = true
                        // Detaching the watcher while setText runs keeps the replacement text from
                        // calling back into this method.
                        editPhone.removeTextChangedListener(this)
                        // Separators are stripped before formatting, so reformatting is stable:
                        // deleting the 4 in 916 123-4 leaves 916 123-, which becomes 916123 and is
                        // shown as 916 123.
                        val t = s.toString().replace("[ -]".toRegex(), "")
                        // Text holding anything besides digits, spaces and hyphens, such as a plus
                        // sign, is left as typed.
                        if (t.matches("\\d+".toRegex())) {
                            val newPhone = formatPhone(t)
                            editPhone.setText(newPhone)
                            // Puts the cursor at the end after the replacement, even when the user
                            // edited in the middle.
                            editPhone.setSelection(newPhone.length)
                        }
                        editPhone.addTextChangedListener(this)
                    }
                } finally {
                    // Runs on every call, including ones skipped by the check above, so the guard
                    // never stays set if formatting throws.
                    isPhoneChanging = false
                }
            }
        })

        getAuthCodeButton.setOnClickListener { getAuthCode() }

        validateAuthCodeButton.setOnClickListener { validateAuthCode() }

        // Disabling the button first blocks repeat taps while the request runs. It is enabled
        // again by the countdown's end or by a failure, which toasts because activateThroughCall
        // is now false. getAuthCode re-checks the phone field and both agreements, which keep
        // their earlier values though their layout is hidden.
        requestAuthCodeAgain.setOnClickListener {
            activateThroughCall = false
            requestCodeInformation.setText(R.string.resend_auth_code_help)
            signInCode.setHint(R.string.reg_code_description_2)
            requestAuthCodeAgain.isEnabled = false
            getAuthCode(true)
        }

        return view
    }

    // The resend countdown ends with the view it updates.
    override fun onDestroyView() {
        if (::requestCodeAgainTimer.isInitialized) requestCodeAgainTimer.cancel()
        super.onDestroyView()
    }

    // Авторизация
    private fun signIn(userPhone: String, token: String) {
        // Runs right after a code validates, with the form still disabled and the progress bar
        // shown by validateAuthCode; both outcomes here restore them. Only a true result hands the
        // phone to AuthActivity and finishes it, and that cast needs the host activity to be an
        // AuthActivity.
        val authController = AuthController()
        authController.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {}
            override fun onSucceeded(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                // For this call the controller's result is a Boolean, and false leaves the user on
                // the code screen without a message, with the code form enabled again.
                val signedIn = controller.result as Boolean
                if (isAdded && signedIn) {
                    (activity as AuthActivity).signInSuccess(userPhone)
                    activity?.finish()
                } else if (isAdded) {
                    validateAuthCodeButton.isEnabled = true
                    signInCode.isEnabled = true
                    signUpProgressBar.visibility = View.INVISIBLE
                }
            }

            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                if (isAdded) {
                    validateAuthCodeButton.isEnabled = true
                    signInCode.isEnabled = true
                    signUpProgressBar.visibility = View.INVISIBLE
                    Toast.makeText(activity, controller.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }).signInByToken(token)
    }

    // "Отправка" кода авторизации
    private fun validateAuthCode() {
        // A null or empty code and a one-character code get an error on the field and send
        // nothing; two or more characters go to the server.
        if (signInCode.text == null || signInCode.text.toString().isEmpty()) {
            signInCode.error = "Введите код."
        } else if (signInCode.text.toString().length < 2) {
            signInCode.error = "Код введен неверно."
        } else {
            val authController = AuthController()
            authController.registerListener(object : DataLoadListener {
                override fun onStarted(controller: BaseController<*, *>) {
                    if (isAdded) {
                        validateAuthCodeButton.isEnabled = false
                        signInCode.isEnabled = false
                        signUpProgressBar.visibility = View.VISIBLE
                    }
                }

                // On success the form stays disabled and the progress bar visible, since signIn
                // takes over and clears them itself.
                override fun onSucceeded(controller: BaseController<*, *>) {
                    controller.unregisteredListener(this)
                    if (isAdded) {
                        val code = controller.result as AuthValidateCode
                        signIn(code.phone, code.token)
                    }
                }

                override fun onFailed(controller: BaseController<*, *>) {
                    controller.unregisteredListener(this)
                    if (isAdded) {
                        validateAuthCodeButton.isEnabled = true
                        signInCode.isEnabled = true
                        signUpProgressBar.visibility = View.INVISIBLE
                        Toast.makeText(activity, controller.errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            })

            authController.validateAuthCode(signInCode.text.toString())
        }
    }

    // Получение кода авторизации
    private fun getAuthCode(activateOnMyPhone: Boolean = false) {
        // An empty phone sets an error on the field. Otherwise the user agreement is checked
        // before data consent, so with both unchecked only the first alert shows.
        if (editPhone.text.isNotEmpty()) {
            if (!userAgreementCheck.isChecked) {
                showAlert("Необходимо согласиться с Пользовательским соглашением", "Информация", context)
            } else if (!allowMyData.isChecked) {
                showAlert("Необходимо согласиться с условиями отправки данных.", "Информация",
                        context)
            } else {
                val authController = AuthController()
                authController.registerListener(object : DataLoadListener {
                    override fun onStarted(controller: BaseController<*, *>) {
                        if (isAdded) {
                            editPhone.isEnabled = false
                            getAuthCodeButton.isEnabled = false
                            signUpProgressBar.visibility = View.VISIBLE
                        }
                    }

                    override fun onSucceeded(controller: BaseController<*, *>) {
                        controller.unregisteredListener(this)
                        if (isAdded) {
                            signUpProgressBar.visibility = View.INVISIBLE
                            // The agreements are hidden once a code is sent, and the wrong-phone
                            // link shows them again.
                            rulesAgreementLayout.visibility = View.GONE
                            flipper.displayedChild = SIGN_IN_VIEW

                            val code = controller.result as AuthRequestCode
                            // The server's message is rendered as HTML rather than shown as plain
                            // text.
                            requestCodeInformation.text =
                                    HtmlCompat.fromHtml(code.message, HtmlCompat.FROM_HTML_MODE_COMPACT)

                            // Counts down throttle seconds in one-second ticks. For a throttle of
                            // 30 the timer runs 30000 ms, and the resend button stays disabled
                            // until onFinish enables it.
                            requestCodeAgainTimer = object : CountDownTimer((code.throttle * 1000).toLong(),
                                    1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    // Integer division floors the remaining time, so 29400 ms left
                                    // shows 29 seconds.
                                    requestAuthCodeAgain.text = ("Мне не пришел код (" + millisUntilFinished
                                            / 1000 + " сек.)")
                                }

                                override fun onFinish() {
                                    requestAuthCodeAgain.setText(
                                            R.string.request_auth_code_failed)
                                    requestAuthCodeAgain.isEnabled = true
                                }
                            }
                            requestCodeAgainTimer.start()
                        }
                    }

                    override fun onFailed(controller: BaseController<*, *>) {
                        controller.unregisteredListener(this)
                        if (isAdded) {
                            editPhone.isEnabled = true
                            getAuthCodeButton.isEnabled = true
                            signUpProgressBar.visibility = View.INVISIBLE

                            // A failure toast appears only after the user asks for a resend, since
                            // that sets activateThroughCall to false, and the resend button is
                            // enabled again. Failures of the first request only re-enable the form.
                            if (!activateThroughCall) {
                                Toast.makeText(activity, controller.errorMessage,
                                        Toast.LENGTH_SHORT).show()
                                requestAuthCodeAgain.isEnabled = true
                            }
                        }
                    }
                })

                // The number is sent without the spaces and hyphens that formatPhone inserts, so
                // 916 123-45-67 goes out as 9161234567.
                authController.requestAuthCode(editPhone.text.toString().replace("[ -]".toRegex(), ""),
                        activateOnMyPhone)
            }
        } else {
            editPhone.error = "Введите номер телефона"
        }
    }

    /**
     * Groups a digit string as 3, 3, 2 and the rest, with a space after the third digit and
     * hyphens after the sixth and eighth. Null or empty input gives an empty string, and any input
     * with a non-digit comes back unchanged. Each insertion shifts later positions, so the indices
     * 7 and 10 count the separators already added.
     */
    fun formatPhone(p: String?): String {
        var phone = p
        if (null == phone) {
            return ""
        }
        if (phone.isNotEmpty() && phone.matches("\\d+".toRegex())) {
            if (phone.length > 3) {
                // Tracing 9161234567: this step gives 916 1234567, the next gives 916 123-4567,
                // and the third gives 916 123-45-67.
                phone = (phone.substring(0, 3) + " "
                        + phone.substring(3))
            }
            if (phone.length > 7) {
                phone = (phone.substring(0, 7) + "-"
                        + phone.substring(7))
            }
            if (phone.length > 10) {
                phone = (phone.substring(0, 10) + "-"
                        + phone.substring(10))
            }
            if (phone[phone.length - 1] == ' ' || phone[phone.length - 1] == '-') {
                phone = phone.substring(0, phone.length - 1)
            }
        }
        return phone
    }
}
