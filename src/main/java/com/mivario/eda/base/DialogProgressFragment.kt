/*
 * Shows a spinner ProgressDialog whose title, message and cancel flag come from the arguments set
 * by newInstance on first creation. After recreation, they come from saved state, which
 * onSaveInstanceState writes back under the same keys.
 */
package com.mivario.eda.base

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import kotlin.jvm.JvmStatic

class DialogProgressFragment : DialogFragment() {
    private var title: String? = null
    private var message: String? = null
    /**
     * Controls only closing by a touch outside the dialog; closing with back follows isCancelable,
     * set in newInstance.
     */
    private var isCancel = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Получаем текст заголовка и сообщения
        if (savedInstanceState == null) {
            // Missing arguments leave title and message null and the flag false.
            arguments?.let {
                title = it.getString(TITLE)
                message = it.getString(MESSAGE)
                isCancel = it.getBoolean(CANCELABLE, false)
            }
        } else {
            title = savedInstanceState.getString(TITLE)
            message = savedInstanceState.getString(MESSAGE)
            isCancel = savedInstanceState.getBoolean(CANCELABLE, false)
        }

        // Создаем и настраиваем ProgressDialog
        val dialog = ProgressDialog(activity)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setCanceledOnTouchOutside(isCancel)
        // Spinner style shows indeterminate progress, so no progress value is ever set.
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TITLE, title)
        outState.putString(MESSAGE, message)
        outState.putBoolean(CANCELABLE, isCancel)
    }

    companion object {
        const val TITLE = "title"
        const val MESSAGE = "message"
        const val CANCELABLE = "cancelable"

        // Используем фабричный метод для создания фрагмента
        @JvmStatic
        fun newInstance(message: String, title: String, cancelable: Boolean): DialogProgressFragment {
            val fragment = DialogProgressFragment()
            val args = Bundle()
            // These keys match the ones read in onCreateDialog and written in onSaveInstanceState.
            args.putString(MESSAGE, message)
            args.putString(TITLE, title)
            args.putBoolean(CANCELABLE, cancelable)

            fragment.arguments = args
            fragment.isCancelable = cancelable // Если false, диалог нельзя закрыть отменой
            return fragment
        }
    }
}
