/*
 * Shows a RecyclerView menu in which position 0 is always an account header row and every later
 * position is a section row bound from the shared sections list. The header reads the current
 * account from EdaApp each time it is bound. With an account, it shows the account name and a
 * logout button that confirms, removes the account through AccountManager and shows a progress
 * dialog until the callback runs. Without an account, a tap on the row starts AccountManager's
 * add-account flow. Both callbacks set refresh flags on the orders and main page fragments and
 * rebind every row, and clicks and logout are reported through the optional listener.
 */
package com.mivario.eda.other

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DialogProgressFragment
import com.mivario.eda.base.EdaApp
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.orders.OrdersListFragment
import java.io.IOException
import java.util.ArrayList

/**
 * The sections list is held by reference, so rows the owner adds or removes appear after its next
 * notify call; element 0 sits under the header slot and its own data is never bound.
 */
class SectionsAdapter(
        var sections: ArrayList<SectionMenu>,
        val fragment: BaseFragment
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Stays null until the owner sets it; while null, section clicks and logout are dropped by the
     * safe calls.
     */
    var sectionsAdapterEventListener: OnSectionsAdapterEventListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // The layout is picked by the type that getItemViewType returns, and onBindViewHolder
        // casts by the same position-0 rule, so these two checks must change together.
        if (viewType == AUTH_SECTION){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section_profile, parent, false)
            return SectionAuthViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section_menu, parent, false)
            return SectionViewHolder(view)
        }
    }

    override fun getItemCount() = sections.size

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // With five sections, position 0 binds the header and positions 1 to 4 bind sections[1] to
        // sections[4].
        if (position == 0)
            (holder as SectionAuthViewHolder).bind()
        else
            (holder as SectionViewHolder).bind(sections[position])
    }

    override fun getItemViewType(position: Int) =
            if (position == 0) AUTH_SECTION
            else OTHER_SECTION


    inner class SectionViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val sectionIcon: ImageView = itemView.findViewById(R.id.section_icon)
        private val sectionName: TextView = itemView.findViewById(R.id.section_name)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: SectionMenu) {
            sectionIcon.setImageResource(item.icon)
            sectionName.text = item.section.sectionName
        }

        override fun onClick(v: View) {
            // adapterPosition is read at click time so it tracks the current list after rows are
            // inserted or removed; a row already being removed has none and is ignored.
            if (adapterPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return
            sectionsAdapterEventListener?.onSectionClick(sections[adapterPosition])
        }

    }

    inner class SectionAuthViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener  {
        private val sectionName: TextView = itemView.findViewById(R.id.person_phone)
        private val exitBtn: TextView = itemView.findViewById(R.id.login_btn)

        /**
         * Each branch sets clickability, the row listener and the button visibility, so a rebind
         * after login or logout does not keep the previous state.
         */
        fun bind(){
            if (EdaApp.isAccountExists()) {
                itemView.isClickable = false
                sectionName.text = EdaApp.getCurrentAccount().name
                exitBtn.visibility = View.VISIBLE
                exitBtn.setOnClickListener {
                    Analytics.trackEvent("Другое", mapOf("Нажатие кнопки" to exitBtn.text))
                    val builder = AlertDialog.Builder(fragment.requireContext())
                    builder.setTitle("Внимание")
                    builder.setMessage("Вы действительно хотите выйти?")
                    // The account is read again when the user confirms, not taken from the moment
                    // of binding.
                    builder.setPositiveButton("Да") { _, _ ->
                        removeAccount(EdaApp.getCurrentAccount())
                    }
                    builder.setNegativeButton("Нет", null)
                    builder.show()
                }
                // Clearing the row listener stops a signed-in tap on the row outside the button
                // from starting the add-account flow.
                itemView.setOnClickListener(null)
            } else {
                itemView.isClickable = true
                exitBtn.visibility = View.GONE
                sectionName.text = "Авторизация"
                itemView.setOnClickListener(this)
            }

        }

        override fun onClick(v: View?) {
            Analytics.trackEvent("Другое", mapOf("Нажатие кнопки" to "Авторизация"))
            addNewAccount(EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS)
        }

        /**
         * The progress dialog is shown under a tag before the removal request, so the callback can
         * find it by that tag. The no-argument Handler runs the callback on the looper of the
         * calling thread, here the click thread.
         */
        private fun removeAccount(account: Account) {
            val manager = AccountManager.get(fragment.context)
            DialogProgressFragment.newInstance("Выполняется выход...", "Пожалуйста подождите", false)
                    .show(fragment.fragmentManager!!, "exit_progress_dialog")
            manager.removeAccount(account, fragment.activity,
                    AccountManagerCallback {
                        try {
                            // Reading the result throws one of the three caught exceptions when
                            // removal is canceled or fails; in those cases the flags and rebind
                            // are skipped, but the dialog is still dismissed below.
                            val result = it.result
                            OrdersListFragment.isNeedRefresh = true // Чтобы заказы обновились
                            MainPageFragment.isNeedRefresh = true
                            // A false result means the authenticator declined the removal: the
                            // account stays, an error dialog is shown and the list is not rebound.
                            if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                                // onLogout runs before the rebind so the owner can edit the shared
                                // list first.
                                sectionsAdapterEventListener?.onLogout()
                                notifyDataSetChanged()
                            } else {
                                AlertDialog.Builder(fragment.requireContext())
                                        .setTitle("Ошибка")
                                        .setMessage("Не удалось выйти из аккаунта. Для выхода или смены номера требуется подключение к сети.")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show()
                            }
                        } catch (e: OperationCanceledException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: AuthenticatorException) {
                            e.printStackTrace()
                        }
                        // This sits after the try block, so it runs on success, on refusal and
                        // after each caught exception.
                        val progressDialog = fragment.fragmentManager!!.findFragmentByTag("exit_progress_dialog") as DialogFragment
                        progressDialog.dismiss()

                    }, Handler())

        }

        /**
         * Passing the activity lets AccountManager open the authenticator's login screen itself.
         * No features or options are sent.
         */
        private fun addNewAccount(accountType: String, authTokenType: String) {
            val manager = AccountManager.get(fragment.context)
            manager.addAccount(accountType, authTokenType, null, null, fragment.activity,
                    AccountManagerCallback {
                        try {
                            // This read throws if the flow is canceled or fails, and the catch
                            // swallows any exception, so the flags and rebind happen only after an
                            // account is added.
                            it.result
                            OrdersListFragment.isNeedRefresh = true
                            MainPageFragment.isNeedRefresh = true
                            notifyDataSetChanged()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, Handler())
        }

    }

    /**
     * Implemented by the hosting fragment: section rows report the tapped item, and the header
     * reports a successful account removal.
     */
    interface OnSectionsAdapterEventListener {
        fun onSectionClick(item: SectionMenu)
        fun onLogout()
    }

    companion object {
        /**
         * View types: only position 0 gets AUTH_SECTION.
         */
        const val AUTH_SECTION = 0
        const val OTHER_SECTION = 1

    }

}
