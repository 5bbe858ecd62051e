/*
 * Lets the user delete their account: a button opens a confirmation dialog, and choosing "Да"
 * makes an AccountRemoveController ask the server to delete the account. A listener is registered
 * before the request starts. It disables the button and shows the progress bar while the request
 * runs, then restores both when it ends. The current account is removed from the device's
 * AccountManager only after the server reports success. After that the activity finishes, or an
 * error dialog appears if the removal is declined. Server failures are shown with the controller's
 * error message.
 */
package com.mivario.eda.auth.account

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.mivario.eda.R
import com.mivario.eda.auth.controllers.AccountRemoveController
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.EdaApp
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.orders.OrdersListFragment

import java.io.IOException

class AccountRemoveFragment : BaseFragment() {

    /**
     * Both are lateinit and assigned in onCreateView, so reading them before the view exists
     * throws.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var removeAccountButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_account_remove, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.title = "Удаление аккаунта"

        progressBar = view.findViewById(R.id.top_progressBar)
        removeAccountButton = view.findViewById(R.id.remove_account_button)
        removeAccountButton.setOnClickListener {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            alertDialog.apply {
                setTitle("Внимание!")
                setMessage("Данное действие невозможно будет отменить. Все данные, связанные с вашим аккаунтом, будут удалены! Удалить аккаунт?")
                // A new controller and listener are created on every confirmation.
                setPositiveButton("Да") { _, _ ->
                    AccountRemoveController().apply {
                        registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                // Callbacks may arrive after the fragment is detached. isAdded
                                // guards the view updates and the later requireContext and
                                // requireActivity calls, which throw when the fragment is
                                // detached.
                                if (isAdded) {
                                    removeAccountButton.isEnabled = false
                                    progressBar.visibility = View.VISIBLE
                                }
                            }

                            // Inside this object, a removeAccount call with an Account argument
                            // can only resolve to the fragment's private method, because the
                            // controller's version takes no arguments.
                            override fun onSucceeded(controller: BaseController<*, *>) {
                                if (isAdded) {
                                    removeAccountButton.isEnabled = true
                                    progressBar.visibility = View.GONE
                                    // сервер удалил аккаунт, удаляем его и на устройстве
                                    removeAccount(EdaApp.getCurrentAccount())
                                }
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                if (isAdded) {
                                    removeAccountButton.isEnabled = true
                                    progressBar.visibility = View.GONE
                                    showAlert(controller.errorMessage, "Внимание", context)
                                }
                            }
                        })
                        // Within apply the controller is the innermost receiver, so this
                        // no-argument call starts the server request. The listener is registered
                        // first so onStarted is not missed.
                        removeAccount()
                    }
                }
                setNegativeButton("Нет", null)
            }
            val alert = alertDialog.create()
            alert.show()

        }
        return view
    }

    private fun removeAccount(account: Account) {
        // Passing the activity lets the authenticator launch its own UI if it needs to. Handler()
        // binds to the calling thread's Looper, so the callback runs on that thread.
        AccountManager.get(requireContext()).removeAccount(account, requireActivity(), { future ->
            try {
                // getResult blocks until the operation ends and throws the three exceptions caught
                // below.
                val result: Bundle? = future!!.result
                // Both screens are marked for reload once removal completes, whether or not the
                // account was actually removed.
                OrdersListFragment.isNeedRefresh = true
                MainPageFragment.isNeedRefresh = true
                // "booleanResult" is AccountManager's KEY_BOOLEAN_RESULT. False means the account
                // was not removed, and the message blames a missing network connection.
                if (!result!!.getBoolean("booleanResult")) {
                    val alert = AlertDialog.Builder(requireContext())
                        .setTitle("Ошибка")
                        .setMessage("Не удалось удалить аккаунт. Для удаления аккаунта требуется подключение к сети.")
                        .setPositiveButton("OK", null).create()
                    alert.show()
                } else {
                    requireActivity().finish()
                }
            } catch (e: OperationCanceledException) {
                // These failures are only logged: no dialog appears and the refresh flags stay
                // unset.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: AuthenticatorException) {
                e.printStackTrace()
            }
        }, Handler())
    }
}
