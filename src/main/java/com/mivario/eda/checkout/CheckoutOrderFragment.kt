/*
 * Drives the checkout screen for one place: it loads a checkout form, fills contact, address,
 * payment and option views from it, and submits the order. A three-page ViewFlipper shows the
 * state: page 0 is loading, page 1 is the form and page 2 is an error with a retry button. All
 * three controllers report to this fragment's DataLoadListener callbacks. Submitting runs a fixed
 * chain: the button checks the fields and fetches the place schedule, an open schedule (or the
 * user's consent) validates the cart, a valid cart builds the order params, and the checkout
 * result either opens payment or confirms the order. A separate branch removes the current account
 * and adds a new one so the user can change phone number.
 */
package com.mivario.eda.checkout

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.adresses.AddressesActivity
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.DialogProgressFragment
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cart.controllers.CartEditController
import com.mivario.eda.checkout.controllers.AddressDeliveryPriceController
import com.mivario.eda.checkout.controllers.CheckoutController
import com.mivario.eda.checkout.models.AddressDeliveryPrice
import com.mivario.eda.checkout.models.CheckoutPrepare
import com.mivario.eda.checkout.models.CheckoutResultData
import com.mivario.eda.checkout.models.DeliveryTime
import com.mivario.eda.checkout.models.ExportBranch
import com.mivario.eda.main.GlideApp
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.orders.OrderActivity
import com.mivario.eda.orders.OrdersListFragment
import com.mivario.eda.payment.PaymentActivity
import com.mivario.eda.payment.adapters.PaymentCardListAdapter
import com.mivario.eda.place.controllers.PlaceDetailsController
import com.mivario.eda.place.models.PlaceDetails
import com.mivario.eda.views.SelectAddressView
import com.mivario.eda.views.SelectDeliveryTimeView
import java.io.IOException
import java.util.HashSet
import kotlin.text.trim

class CheckoutOrderFragment : BaseFragment(), DataLoadListener {
    /**
     * Filled from the "place_id" argument in onActivityCreated; it stays empty when that argument
     * is missing, and every controller request below passes it on.
     */
    private var placeId: String = ""

    /**
     * Each controller is created once per fragment, registered in onActivityCreated and
     * unregistered in onDestroy, so its callbacks arrive only between those two points.
     */
    private val placeDetailsController = PlaceDetailsController()
    private val checkoutController = CheckoutController()
    private val cartEditController = CartEditController()

    private lateinit var flipper: ViewFlipper
    private lateinit var scrollView: ScrollView
    private lateinit var progressBar: ProgressBar
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var preferences: SharedPreferences

    //PlaceInfo
    private lateinit var placeName: TextView
    private lateinit var placeType: TextView
    private lateinit var placeLogo: ImageView

    //UserInfo
    private lateinit var userName: EditText
    private lateinit var userPhone: EditText
    private lateinit var userAddressView: SelectAddressView
    private lateinit var userAddressLayout: LinearLayout
    private lateinit var deliveryTimeLabel: TextView
    private lateinit var deliveryTimeLayout: View
    private lateinit var deliveryTimeView: SelectDeliveryTimeView

    /**
     * The delivery address picked in AddressesActivity. It is kept across recreation through the
     * saved-state bundle and read later when the order params are built.
     */
    private var address: UserAddress? = null
    /**
     * Assigned only when the form loads successfully; the click handlers that read it (delivery
     * time, payment buttons) assume the form page has been shown.
     */
    private lateinit var checkoutPrepare: CheckoutPrepare
    /**
     * Tracks whether adding the new account succeeded after a phone change. Together with
     * isChangePhoneInitiate it decides what onResume does, and both are saved in the instance
     * state.
     */
    private var isAuthSuccess = true
    /**
     * Set when the user confirms a phone change and cleared when removing the account fails.
     */
    private var isChangePhoneInitiate = false
    /**
     * Comments from past successful orders, loaded from and saved to default SharedPreferences,
     * and offered as autocomplete suggestions.
     */
    private var commentHistory = HashSet<String>()

    /**
     * Activity result launchers have to be registered while the fragment is being created, so they
     * are field initializers. A canceled result leaves the current address unchanged.
     */
    private val selectAddressResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result?.data
                // A new address replaces the old one only when the extra is present; a missing
                // extra turns address to null, and then the view and the price check are skipped.
                address = data?.getParcelableExtra("user_address")
                if (address != null) {
                    userAddressView.address = address
                    // Asks the server whether this place delivers to the address and re-runs the
                    // minimum-sum checks for it.
                    checkMinimalOrderSumByAddress(address!!)
                }
            }
        }

    /**
     * Receives the slot chosen in DeliveryTimesActivity; a canceled result or a missing extra
     * keeps the slot already shown.
     */
    private val selectDeliveryTimeResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Android 13 added a typed getParcelableExtra overload; older versions only have
                // the untyped one.
                val deliveryTime: DeliveryTime? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data?.getParcelableExtra("delivery_time_selected", DeliveryTime::class.java)
                } else {
                    result.data?.getParcelableExtra("delivery_time_selected")
                }

                if (deliveryTime != null) {
                    deliveryTimeView.deliveryTime = deliveryTime
                }
            }
        }

    //PayInfo
    private lateinit var paymentMethodText: TextView
    private lateinit var qrPayment: RadioButton
    private lateinit var cardPayment: RadioButton
    private lateinit var cashPayment: RadioButton
    private lateinit var onlinePayment: RadioButton
    private lateinit var payChangeFrom: EditText
    private lateinit var paymentNoticeText: TextView

    //Persons count
    private lateinit var personsCountLayout: LinearLayout
    private lateinit var incrementPersonsCount: ImageButton
    private lateinit var decrementPersonsCount: ImageButton
    private lateinit var personsCount: TextView

    //Order comment
    private lateinit var deliveryComment: TextView
    private lateinit var showAllText: TextView

    //Select on self export
    private lateinit var placeAddressesLayout: LinearLayout
    private lateinit var placeAddressesGroup: RadioGroup
    /**
     * Rebuilt on every form load, one button per self-pickup branch, in the same order as
     * placeAddresses.
     */
    private var radioButtons = arrayListOf<RadioButton>()
    /**
     * The position of the checked button among the RadioGroup's children. It is used as the index
     * into placeAddresses when the self-pickup branch id is sent.
     */
    private var selectedAddressIndex: Int = 0
    /**
     * The self-pickup branches from the loaded form; it stays uninitialised until the first
     * successful form load.
     */
    private lateinit var placeAddresses: ArrayList<ExportBranch>

    //Order Options
    private lateinit var isSelfExport: CheckBox
    private lateinit var doNotCall: CheckBox
    private lateinit var paymentCardsList: RecyclerView


    //Discount card
    private lateinit var discountCardNumberLabel: TextView
    private lateinit var discountCardNumber: EditText
    private lateinit var orderComment: AutoCompleteTextView

    //Checkout info
    private lateinit var totalSum: TextView
    private lateinit var placeMinimalOrder: TextView
    private lateinit var placeDeliveryPrice: TextView
    private lateinit var placeSilentConfText: TextView
    private lateinit var checkoutButton: Button
    /**
     * Created again on every click of the online payment button, so the selected card is read from
     * whichever adapter was created last.
     */
    private var paymentCardsListAdapter: PaymentCardListAdapter? = null


    /**
     * Pairs with the registrations in onActivityCreated so the controllers stop calling back into
     * a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        placeDetailsController.unregisteredListener(this)
        checkoutController.unregisteredListener(this)
        cartEditController.unregisteredListener(this)
    }

    /**
     * The address is written only when one was picked; on restore a missing key gives null, which
     * matches "no address".
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean(IS_AUTH_SUCCESS, isAuthSuccess)
        savedInstanceState.putBoolean(IS_CHANGE_PHONE_INITIATE, isChangePhoneInitiate)
        if (address != null) {
            savedInstanceState.putParcelable(DELIVERY_ADDRESS, address)
        }
    }

    /**
     * The adapter takes an array snapshot of the set, so it has to be rebuilt after every change
     * for new entries to appear.
     */
    private fun setCommentHistory() {
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_expandable_list_item_1, commentHistory.toTypedArray()
        )
        orderComment.setAdapter(adapter)
    }

    /**
     * Blank comments and comments already in the set are skipped, so the adapter is only rebuilt
     * when the history actually grows.
     */
    private fun addToCommentHistory(comment: String) {
        if (comment.isNotEmpty() && !commentHistory.contains(comment)) {
            commentHistory.add(comment)
            setCommentHistory()
        }
    }

    /**
     * commit writes synchronously, so the history is on disk by the time onStop returns.
     */
    private fun saveCommentHistory() {
        val editor = preferences.edit()
        editor.putStringSet(COMMENT_HISTORY, commentHistory)
        editor.commit()
    }

    /**
     * Restores the phone-change flags and the picked address written by onSaveInstanceState; on a
     * first start the field defaults stay in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(savedInstanceState != null) {
            isAuthSuccess = savedInstanceState.getBoolean(IS_AUTH_SUCCESS)
            isChangePhoneInitiate = savedInstanceState.getBoolean(IS_CHANGE_PHONE_INITIATE)
            address = savedInstanceState.getParcelable(DELIVERY_ADDRESS)
        }
    }

    /**
     * When a phone change was started but adding the new account failed, a transaction removing
     * this fragment is committed through parentFragmentManager and that manager's back stack is
     * popped.
     */
    override fun onResume() {
        super.onResume()
        if(isChangePhoneInitiate && !isAuthSuccess) {
            val transaction = parentFragmentManager.beginTransaction().remove(this)
            transaction.commit()
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Saving on every stop keeps the history that was added after successful orders.
     */
    override fun onStop() {
        super.onStop()
        saveCommentHistory()
    }

    /**
     * Runs after onCreateView, so every view field already exists here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        toolbar?.title = "Оформление заказа"
        placeDetailsController.registerListener(this)
        checkoutController.registerListener(this)
        cartEditController.registerListener(this)

        // Loading the form starts only when the place id argument is present; without it the
        // flipper stays on whatever page onStarted never changed.
        arguments?.getString("place_id")?.let {
            placeId = it
            checkoutController.getForm(placeId)
        }
        // Puts a restored address back into the freshly created address view.
        if(address != null) {
            userAddressView.address = address
        }
        // The preferences hold both the comment history and the last user name used in an order.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity!!)
        // The set returned by SharedPreferences must not be modified, so keep a copy
        commentHistory = HashSet(preferences.getStringSet(COMMENT_HISTORY, HashSet()) ?: emptySet())
        setCommentHistory()
    }

    /**
     * The touch listener on orderComment does not call performClick, which is why the
     * accessibility lint warning is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_checkout_order, container, false)
        flipper = root.findViewById(R.id.flipper)
        scrollView = root.findViewById(R.id.scroll_view)
        toolbar = root.findViewById(R.id.toolbar)
        // Tapping the toolbar scrolls the form back to the top.
        toolbar?.setOnClickListener {
            scrollView.fullScroll(ScrollView.FOCUS_UP)
        }
        retryButton = root.findViewById(R.id.retry_button)
        errorMessage = root.findViewById(R.id.error_text)
        // Retry reloads the whole form; onStarted then shows the loading page again because the
        // flipper is not on page 1.
        retryButton.setOnClickListener {
            checkoutController.getForm(placeId)
        }

//PlaceInfo
        placeName = root.findViewById(R.id.place_name)
        placeType = root.findViewById(R.id.place_type)
        placeLogo = root.findViewById(R.id.place_logo)

//UserInfo
        userName = root.findViewById(R.id.user_name)
        userPhone = root.findViewById(R.id.user_phone)
        // The phone field comes from the account name, so changing the number means signing out
        // and adding a new account. The dialog's Yes button starts that flow, and only when an
        // account exists.
        userPhone.setOnClickListener {
            val alertDialog = AlertDialog.Builder(requireContext())
            alertDialog.setTitle("Внимание")
            alertDialog.setMessage("Изменить номер телефона?")
            alertDialog.setPositiveButton("Да") { _, _ ->
                if (EdaApp.isAccountExists()) {
                    isChangePhoneInitiate = true
                    removeAccount(EdaApp.getCurrentAccount())
                }
            }
            alertDialog.setNegativeButton("Нет", null)
            alertDialog.show()
        }


        userAddressView = root.findViewById(R.id.user_address)
        // Opens the address list; the result arrives in selectAddressResult.
        userAddressView.setOnClickListener {
            val intent = Intent(requireContext(), AddressesActivity::class.java)
            selectAddressResult.launch(intent)
        }

        deliveryTimeLayout = root.findViewById(R.id.user_delivery_time_layout)
        deliveryTimeLabel = root.findViewById(R.id.user_delivery_time_label)
        deliveryTimeView = root.findViewById(R.id.user_delivery_time)
        // Passes all slots from the loaded form to the picker activity; the chosen one comes back
        // through selectDeliveryTimeResult.
        deliveryTimeView.setOnClickListener {
            val intent = Intent(requireContext(), DeliveryTimesActivity::class.java)
                .putParcelableArrayListExtra("delivery_times", checkoutPrepare.deliveryTimes)
            selectDeliveryTimeResult.launch(intent)
        }
//  SelectUserAddress
        userAddressLayout = root.findViewById(R.id.user_address_layout)

//Persons count
        personsCountLayout = root.findViewById(R.id.order_persons_count_layout)
        personsCount = root.findViewById(R.id.person_count)
        incrementPersonsCount = root.findViewById(R.id.increment_person_count)
        // The count is parsed from the label text itself, so the label must always hold a plain
        // integer. For example, 3 becomes 4.
        incrementPersonsCount.setOnClickListener {
            val count = personsCount.text.toString().toInt() + 1
            personsCount.text = count.toString()
        }
        decrementPersonsCount = root.findViewById(R.id.decrement_person_count)
        // Decrements but never goes below zero: 1 becomes 0, and 0 stays 0.
        decrementPersonsCount.setOnClickListener {
            var count = personsCount.text.toString().toInt()
            if (count > 0) --count
            personsCount.text = count.toString()
        }

        //OrderComment
        deliveryComment = root.findViewById(R.id.delivery_comment)
        // Tapping the truncated delivery info expands it in the same way as the "show all" link,
        // and only while that link is visible.
        deliveryComment.setOnClickListener {
            if (showAllText.visibility == View.VISIBLE) showAllText.callOnClick()
        }
        showAllText = root.findViewById(R.id.show_all)
        showAllText.visibility = View.GONE
        // Removes the line limit and the ellipsis set in onSucceeded and hides the link, so the
        // full text stays shown.
        showAllText.setOnClickListener {
            deliveryComment.maxLines = Int.MAX_VALUE
            deliveryComment.ellipsize = null
            showAllText.visibility = View.GONE
        }

        //PayInfo
        paymentMethodText = root.findViewById(R.id.payment_method_text)
        cardPayment = root.findViewById(R.id.card_payment)
        qrPayment = root.findViewById(R.id.qr_payment)
        cashPayment = root.findViewById(R.id.cash_payment)
        onlinePayment = root.findViewById(R.id.online_payment)

        paymentNoticeText = root.findViewById(R.id.payment_notice)
        //For change
        payChangeFrom = root.findViewById(R.id.change_from)

        // Each payment button clears its own error and shows only the extra controls that belong
        // to it. Card, QR and cash hide the online notice and the card list, and they also hide
        // the silent-confirmation note when that note is tied to paid orders.
        cardPayment.setOnClickListener {
            cardPayment.error = null
            paymentNoticeText.visibility = View.GONE
            payChangeFrom.visibility = View.GONE
            paymentCardsList.visibility = View.GONE
            if (checkoutPrepare.isShowPlaceSilentConfOnlyPaid) {
                placeSilentConfText.visibility = View.GONE
            }
        }
        qrPayment.setOnClickListener {
            qrPayment.error = null
            paymentNoticeText.visibility = View.GONE
            payChangeFrom.visibility = View.GONE
            paymentCardsList.visibility = View.GONE
            if (checkoutPrepare.isShowPlaceSilentConfOnlyPaid) {
                placeSilentConfText.visibility = View.GONE
            }
        }
        cashPayment.setOnClickListener {
            cashPayment.error = null
            payChangeFrom.visibility = View.VISIBLE
            paymentNoticeText.visibility = View.GONE
            paymentCardsList.visibility = View.GONE
            if (checkoutPrepare.isShowPlaceSilentConfOnlyPaid) {
                placeSilentConfText.visibility = View.GONE
            }
        }
        // Online payment shows the notice and a freshly created saved-card list. The
        // silent-confirmation note appears here only when the place supports it and restricts it
        // to paid orders.
        onlinePayment.setOnClickListener {
            onlinePayment.error = null
            paymentNoticeText.visibility = View.VISIBLE
            payChangeFrom.visibility = View.GONE
            paymentCardsListAdapter = PaymentCardListAdapter()
            paymentCardsList.adapter = paymentCardsListAdapter
            paymentCardsList.visibility = View.VISIBLE
            if (checkoutPrepare.isShowPlaceSilentConf ) {
                if(checkoutPrepare.isShowPlaceSilentConfOnlyPaid) {
                    placeSilentConfText.visibility = View.VISIBLE
                    placeSilentConfText.text = String.format(getString(R.string.confirm_call_disable_text), checkoutPrepare.place?.name)
                }
            }
        }
        // Shows the payment notice description in a dialog that can only be closed with its
        // button.
        paymentNoticeText.setOnClickListener {
            val dialog: AlertDialog = AlertDialog.Builder(requireContext()).setCancelable(false)
                .setTitle("Внимание!")
                .setMessage(R.string.payment_notice_description_text)
                .setPositiveButton("Хорошо") { _, _ -> }
                .create()
            dialog.show()
            // The message view exists only after show(), so link handling is attached afterwards;
            // this lets links in the message be tapped.
            val dialogMessage: TextView? = dialog.findViewById(android.R.id.message)
            dialogMessage?.let { it.movementMethod = LinkMovementMethod.getInstance() }
        }


        //Select self export
        isSelfExport = root.findViewById(R.id.self_export)
        //  SelectSelfExport
        placeAddressesLayout = root.findViewById(R.id.place_address_layout)
        placeAddressesGroup = root.findViewById(R.id.place_addresses)
        // Keeps selectedAddressIndex in step with the checked button by its position in the group
        // rather than by its view id.
        placeAddressesGroup.setOnCheckedChangeListener { _, checkedId ->
            selectedAddressIndex =
                placeAddressesGroup.indexOfChild(placeAddressesGroup.findViewById(checkedId))
        }


        doNotCall = root.findViewById(R.id.do_not_call)
        discountCardNumberLabel = root.findViewById(R.id.discount_card_number_label)
        discountCardNumber = root.findViewById(R.id.discount_card_number)
        orderComment = root.findViewById(R.id.order_comment)
        // Opens the history dropdown on every touch. Returning false lets the normal touch
        // handling (cursor and keyboard) run too.
        orderComment.setOnTouchListener {_, _ ->
            orderComment.showDropDown()
            orderComment.requestFocus()
            false
        }


        totalSum = root.findViewById(R.id.total_sum)
        placeMinimalOrder = root.findViewById(R.id.place_minimal_order)
        placeDeliveryPrice = root.findViewById(R.id.place_delivery_price)
        placeDeliveryPrice.visibility = View.GONE
        placeSilentConfText = root.findViewById(R.id.place_silent_conf_text)
        progressBar = root.findViewById(R.id.top_progressBar)
        checkoutButton = root.findViewById(R.id.checkout_button)
        // Checks name, address or pickup branch, and payment method separately so every invalid
        // field gets its error. The chain continues to the schedule request only when all three
        // pass.
        checkoutButton.setOnClickListener {
            var userNameValid = true
            var deliveryAddressValid = false
            var paymentMethodChoosed = false

            if (cardPayment.isChecked) {
                paymentMethodChoosed = true
            }
            if (qrPayment.isChecked) {
                paymentMethodChoosed = true
            }
            if (cashPayment.isChecked) {
                paymentMethodChoosed = true
            }
            if (onlinePayment.isChecked) {
                paymentMethodChoosed = true
            }

            // The name is trimmed before the check, so a name of only spaces is rejected.
            if (userName.text.trim().isEmpty()) {
                userNameValid = false
                userName.error = "Введите имя"
                Toast.makeText(context, "Введите имя", Toast.LENGTH_SHORT).show()
            } else {
                userName.error = null
                userName.clearFocus()
            }

            // Any address set on the address view counts as a valid delivery address at first;
            // self-pickup may override this below.
            if (userAddressView.address != null) {
                deliveryAddressValid = true
            }

            // With self-pickup on and branches available, one branch must be checked. With
            // self-pickup on but no branches, neither branch runs, and validity rests on the
            // delivery address alone.
            if(isSelfExport.isChecked && placeAddresses.isNotEmpty()) {
                deliveryAddressValid = false
                for(radioButton in radioButtons) {
                    if(radioButton.isChecked) {
                        deliveryAddressValid = true
                        break
                    }
                }
                if(!deliveryAddressValid) {
                    isSelfExport.error = "Выберите место самовывоза"
                    scrollView.scrollTo(0, isSelfExport.top)
                    Toast.makeText(context, "Выберите место самовывоза", Toast.LENGTH_SHORT).show()
                } else {
                    isSelfExport.error = null
                    isSelfExport.clearFocus()
                }
            } else if (!isSelfExport.isChecked && !deliveryAddressValid) {
                // Delivery was chosen but no address is set on the view.
                userAddressView.error = "Заполните адрес доставки"
                scrollView.scrollTo(0, userAddressLayout.top)
                Toast.makeText(context, "Заполните адрес доставки", Toast.LENGTH_SHORT).show()
            }
            // A payment method counts as chosen when any of the four radio buttons is checked,
            // including one that is hidden.
            if (!paymentMethodChoosed) {
                paymentMethodText.error = "Выберите способ оплаты"
                scrollView.scrollTo(0, paymentMethodText.top)
                Toast.makeText(context, "Выберите способ оплаты", Toast.LENGTH_SHORT).show()
            } else {
                paymentMethodText.error = null
            }
            // Next the place schedule is fetched, and its result continues the chain in
            // onSucceeded.
            if (userNameValid && deliveryAddressValid && paymentMethodChoosed) {
                placeDetailsController.getPlaceSchedule(placeId)
            }
        }

        paymentCardsList = root.findViewById(R.id.payment_cards)
        paymentCardsList.layoutManager = LinearLayoutManager(context)

        return root
    }

    /**
     * Shows a non-cancelable progress dialog under the tag "exit_progress_dialog" and asks
     * AccountManager to remove the account. The callback dismisses the dialog by that same tag
     * after every outcome.
     */
    private fun removeAccount(account: Account?) {
        val accountManager = AccountManager.get(context)
        DialogProgressFragment.newInstance(
            "Выполняется выход...",
            "Пожалуйста подождите",
            false).show(childFragmentManager, "exit_progress_dialog")
        // The Handler is created on the calling (main) thread, so the callback runs there and can
        // touch views.
        accountManager.removeAccount(
            account, activity, { future ->
                try {
                    val result = future.result
                    // On success the main page is marked for refresh and the add-account flow
                    // starts, so the user signs in with the new number.
                    if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                        MainPageFragment.isNeedRefresh = true
                        addNewAccount(EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS)
                    } else {
                        // A failed removal ends the phone change, so onResume will not act on it.
                        isChangePhoneInitiate = false
                        showAlert(
                            "Не удалось выйти из аккаунта. Для выхода или смены номера требуется подключение к сети.",
                            "Ошибка", context
                        )
                    }
                } catch (e: OperationCanceledException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: AuthenticatorException) {
                    e.printStackTrace()
                }
                (childFragmentManager.findFragmentByTag("exit_progress_dialog") as DialogFragment).dismiss()
            }, Handler()
        )
    }

    /**
     * Does the same as the removeAccount callback, but reads the future's result directly as a
     * Boolean instead of from a Bundle key.
     */
    private fun removeAccountResult(future: AccountManagerFuture<*>) {
        try {
            val isRemoved = future.result as Boolean
            if (isRemoved) {
                addNewAccount(EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS)
            } else {
                isChangePhoneInitiate = false
                showAlert(
                    "Не удалось выйти из аккаунта. Для выхода или смены номера требуется подключение к сети.",
                    "Ошибка", context
                )
            }
        } catch (e: OperationCanceledException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: AuthenticatorException) {
            e.printStackTrace()
        }
        (childFragmentManager.findFragmentByTag("exit_progress_dialog") as DialogFragment).dismiss()
    }

    /**
     * Lets AccountManager run the authenticator's sign-in screen through the activity and waits
     * for the outcome.
     */
    private fun addNewAccount(accountType: String, authTokenType: String) {
        val accountManager = AccountManager.get(context)
        accountManager.addAccount(accountType, authTokenType, null, null, activity,
            { future ->
                try {
                    val bnd = future.getResult()
                    // After sign-in the form is reloaded so the phone field and the options
                    // reflect the new account.
                    checkoutController.getForm(placeId)
                    isAuthSuccess = true
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    // Any failure, cancellation included, marks authentication as failed for
                    // onResume.
                    isAuthSuccess = false
                }
            }, Handler()
        )
    }

    /**
     * Before the form has been shown, the full-screen loading page appears. Once the form is on
     * page 1, only the top progress bar shows. The checkout button stays disabled until the
     * request ends either way.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            checkoutButton.isEnabled = false
            // This also moves from the error page (2) back to loading when Retry is pressed.
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 0
            } else {
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A new AddressDeliveryPriceController is made for each call, and its anonymous listener
     * unregisters itself on success or failure. Results of an older request can still arrive after
     * the user picks another address.
     */
    private fun checkMinimalOrderSumByAddress(address: UserAddress) {
        AddressDeliveryPriceController().registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {

            }

            override fun onSucceeded(controller: BaseController<*, *>) {
                // Unregistering first means each request is handled at most once by this listener.
                controller.unregisteredListener(this)
                val result = controller.result as AddressDeliveryPrice?
                result?.also {addressDeliveryPrice ->
                    if(!addressDeliveryPrice.deliveryAvailable) {
                        // An address the place cannot deliver to blocks checkout. The return
                        // leaves onSucceeded itself, because also is inline, so none of the price
                        // checks below run.
                        userAddressView.error = "Это заведение не может доставить заказ на указанный адрес."
                        placeDeliveryPrice.visibility = View.GONE
                        checkoutButton.isEnabled = false
                        return
                    } else {
                        userAddressView.error = ""
                    }
                    // This result replaces the error text set just above, so the unknown-price
                    // message wins when both apply.
                    if(addressDeliveryPrice.deliveryPriceUnknown) {
                        userAddressView.error =
                            "Мы не смогли определить точный адрес. Возможность доставки и стоимость доставки будет указана оператором."
                    } else {
                        userAddressView.error = ""
                    }

                    // The computed delivery price is shown only for delivery and only when it is
                    // positive; a price of 0 hides the line.
                    if (!isSelfExport.isChecked && addressDeliveryPrice.deliveryPrice > 0) {
                        placeDeliveryPrice.visibility = View.VISIBLE
                        placeDeliveryPrice.text =
                            "Автоматически рассчитанная стоимость доставки — " +
                                    "${addressDeliveryPrice.deliveryPrice}₽\n" +
                                    "Подробности уточняйте у диспетчера"
                    } else {
                        placeDeliveryPrice.visibility = View.GONE
                    }

                    // The address-specific minimum is checked first. For example, minimumPrice 700
                    // against a cart total of 600 disables checkout and shows 700.
                    if(addressDeliveryPrice.minimumPrice > checkoutPrepare.totalSum) {
                        checkoutButton.isEnabled = false
                        placeMinimalOrder.visibility = View.VISIBLE
                        placeMinimalOrder.text =
                            "Минимальная сумма заказа для выбранного адреса: " +
                                    "${addressDeliveryPrice.minimumPrice}₽"
                    } else {
                        // When the address minimum is met, the place's own minimum decides whether
                        // the button is enabled again.
                        checkMinimalOrderSum(checkoutPrepare)
                    }

                }
            }

            // A failed price request changes nothing on screen; the previous error and button
            // state stay as they were.
            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
            }
        }).getDeliveryPrice(placeId, address.id)
    }

    /**
     * Enables or disables checkout from the place's minimal order, where a missing place counts as
     * a minimum of 0, and always refreshes the total. For example, a total of 450 with a minimum
     * of 500 disables the button and shows 500.
     */
    private fun checkMinimalOrderSum(prepare: CheckoutPrepare) {
        val total = prepare.totalSum

        if(total < (prepare.place?.minimalOrder ?: 0))  {
            checkoutButton.isEnabled = false
            placeMinimalOrder.visibility = View.VISIBLE
            placeMinimalOrder.text =
                "Минимальная сумма заказа: ${prepare.place?.minimalOrder ?: 0} ₽"
        } else {
            checkoutButton.isEnabled = true
            placeMinimalOrder.visibility = View.GONE
        }

        total.let {
            totalSum.text = "Сумма заказа: ${prepare.totalSum} ₽"
        }
    }

    /**
     * The first slot in the list is preselected. With no slots the whole delivery time row is
     * hidden, and no deliver_until param is sent.
     */
    private fun initDeliveryTime(prepare: CheckoutPrepare) {
        val times = prepare.deliveryTimes
        if(times.isNotEmpty()) {
            deliveryTimeLayout.visibility = View.VISIBLE
            deliveryTimeView.deliveryTime = times[0]
        } else {
            deliveryTimeLayout.visibility = View.GONE
        }
    }

    /**
     * Handles results from all three controllers. Results that arrive after the fragment is
     * detached are ignored, because the views and context are no longer usable.
     */
    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            checkoutButton.isEnabled = true
            progressBar.visibility = View.GONE
            // The checkout controller returns either the form (CheckoutPrepare) or the placed
            // order (CheckoutResultData), and the result's type chooses the branch.
            if (controller is CheckoutController) {
                if (controller.result is CheckoutPrepare) {
                    checkoutPrepare = controller.result as CheckoutPrepare
                    placeName.text = checkoutPrepare.place?.name
                    placeType.text = checkoutPrepare.place?.type
                    GlideApp.with(requireContext()).load(checkoutPrepare.place?.imageUrl)
                        .placeholder(R.drawable.image_loader_placeholder)
                        .into (placeLogo)

                    // Prefills the name saved by the last successful order, and the phone from the
                    // current account's name.
                    userName.setText(preferences.getString("userName", ""))
                    // Each payment option is shown only when the loaded form supports it.
                    userPhone.setText(EdaApp.getCurrentAccount().name)
                    cardPayment.visibility =
                        if (checkoutPrepare.isSupportCardPayment) View.VISIBLE else View.GONE
                    qrPayment.visibility =
                        if(checkoutPrepare.isSupportQrPayment) View.VISIBLE else View.GONE
                    cashPayment.visibility =
                        if (checkoutPrepare.isSupportCashPayment) View.VISIBLE else View.GONE
                    onlinePayment.visibility =
                        if(checkoutPrepare.isSupportOnlinePayment) View.VISIBLE else View.GONE
                    // The branch buttons are rebuilt on every form load.
                    placeAddresses = checkoutPrepare.selfExportBranches
                    placeAddressesGroup.removeAllViews()
                    // All branch buttons share one layout params object with a 30-pixel top
                    // margin.
                    val btnLayoutParams = RadioGroup.LayoutParams(context, null)
                    btnLayoutParams.setMargins(0, 30, 0, 0)
                    radioButtons = arrayListOf()
                    for (i in placeAddresses.indices) {
                        radioButtons.add(i, RadioButton(context))
                        radioButtons[i].setText(placeAddresses[i].address)
                        radioButtons[i].layoutParams = btnLayoutParams
                        placeAddressesGroup.addView(radioButtons[i])
                    }
                    // A single branch is checked automatically, so self-pickup needs no extra tap.
                    if (placeAddresses.size == 1) {
                        radioButtons[0].isChecked = true
                    }
                    personsCountLayout.visibility =
                        if (checkoutPrepare.isPersonsCountSupport) View.VISIBLE else View.GONE
                    isSelfExport.visibility =
                        if(checkoutPrepare.isSelfExport) View.VISIBLE else View.GONE
                    // The listener is attached after the form loads because it reads
                    // checkoutPrepare and placeAddresses.
                    isSelfExport.setOnCheckedChangeListener { _, isChecked ->
                        userAddressLayout.visibility = if(isChecked) View.GONE else View.VISIBLE
                        placeMinimalOrder.visibility = if (isChecked) View.GONE else View.VISIBLE
                        placeAddressesLayout.visibility =
                            if (isChecked && placeAddresses.isNotEmpty()) View.VISIBLE else View.GONE
                        // Turning self-pickup on enables checkout with no minimum check. Turning
                        // it off disables the button until the checks below run again.
                        checkoutButton.isEnabled = isChecked
                        deliveryTimeLabel.text =
                            if(isChecked) "Когда приготовить:" else "Время доставки:"
                        // Back on delivery, the address-based checks run when an address exists,
                        // and the place's minimal order is used otherwise.
                        if(!isChecked) {
                            address?.let {
                                checkMinimalOrderSumByAddress(it)
                            } ?: checkMinimalOrderSum(checkoutPrepare)
                        } else {
                            placeDeliveryPrice.visibility = View.GONE
                        }
                    }
                    doNotCall.visibility =
                        if(checkoutPrepare.isSupportConfirmWithoutCall) View.VISIBLE else View.GONE

                    // A note shown at load time is only for places whose silent confirmation is
                    // not restricted to paid orders. The restricted case is shown from the online
                    // payment button instead.
                    if(checkoutPrepare.isShowPlaceSilentConf
                        && !checkoutPrepare.isShowPlaceSilentConfOnlyPaid) {
                        placeSilentConfText.visibility = View.VISIBLE
                        placeSilentConfText.text = String.format(
                            getString(R.string.confirm_call_disable_text),
                            checkoutPrepare.place?.name
                        )
                    } else {
                        placeSilentConfText.visibility = View.GONE
                    }
                    // When the place supports discount cards the field is prefilled from the form;
                    // otherwise the field and its label are hidden.
                    if(checkoutPrepare.isSupportDiscountCard) {
                        discountCardNumber.setText(checkoutPrepare.discountCard)
                    } else {
                        discountCardNumber.visibility = View.GONE
                        discountCardNumberLabel.visibility = View.GONE
                    }
                    deliveryComment.text = checkoutPrepare.place?.deliveryInfo?.deliveryInfo
                    // lineCount is only known after layout, so the check is posted. Text longer
                    // than five lines, for example seven, is cut to five with an ellipsis and the
                    // "show all" link.
                    deliveryComment.post {
                        if(deliveryComment.lineCount > 5) {
                            deliveryComment.maxLines = 5
                            deliveryComment.ellipsize = TextUtils.TruncateAt.END
                            showAllText.visibility = View.VISIBLE
                        } else {
                            deliveryComment.maxLines = Int.MAX_VALUE
                            deliveryComment.ellipsize = null
                            showAllText.visibility = View.GONE
                        }
                    }
                    // The minimum check enables or disables the button only after the form is
                    // filled, overriding the enable at the top of this method.
                    initDeliveryTime(checkoutPrepare)
                    checkMinimalOrderSum(checkoutPrepare)
                    flipper.displayedChild = 1
                } else if (controller.result is CheckoutResultData) {
                    // The name and comment are saved only after an order succeeds, so abandoned
                    // input is never remembered.
                    val result = controller.result as CheckoutResultData
                    val editor = preferences.edit()
                    editor.putString("userName", userName.text.toString())
                    editor.apply()
                    addToCommentHistory(orderComment.text.toString().trim())
                    // A non-empty payment link opens the payment screen and removes this fragment
                    // at once. Otherwise a non-cancelable dialog does the same with the order
                    // screen when OK is pressed.
                    if(result.paymentLink.isNotEmpty()) {
                        startActivity(Intent(context, PaymentActivity::class.java)
                            .putExtra("payment_url", result.paymentLink))
                        parentFragmentManager.popBackStackImmediate()
                    } else {
                        val dialog = AlertDialog.Builder(requireContext()).setCancelable(false)
                            .setTitle("Поздравляем")
                            .setMessage("Ваш заказ успешно оформлен!\n\nНе забудьте сделать фото \uD83D\uDCF8 для отзыва \uD83D\uDE09")
                            .setPositiveButton("OK") { _, _ ->
                                startActivity(
                                    Intent(context, OrderActivity::class.java)
                                    .putExtra("order_id", result.orderId))
                                parentFragmentManager.popBackStackImmediate()
                            }
                            .create()
                        dialog.show()
                    }
                }
            } else if(controller is CartEditController) {
                // The cart was valid, so the order params are built from the current form.
                val result = controller.result as Boolean
                if (result) {
                    val params = HashMap<String, String>()
                    // The first two characters of the phone text are dropped. For example,
                    // "+71234" is sent as "1234".
                    params["phone"] = userPhone.editableText.toString().substring(2)
                    params["comment"] = orderComment.editableText.toString()
                    params["place_id"] = placeId
                    params["name"] = userName.editableText.toString()
                    params["person_count"] = personsCount.text.toString()
                    params["discount_card"] = discountCardNumber.editableText.toString()
                    params["silent_confirmation"] = if (doNotCall.isChecked) "1" else "0"
                    // When several buttons are checked, the order is card, then QR, then online;
                    // cash is sent when none of those three is checked.
                    params["pay"] = if (cardPayment.isChecked) "card"
                                    else if (qrPayment.isChecked) "qr"
                                         else if (onlinePayment.isChecked) "online" else "cash"

                    // A saved card is attached only for online payment and only when the current
                    // adapter has a selection.
                    if (onlinePayment.isChecked) {
                        paymentCardsListAdapter?.getSelectedCard()?.also {
                            params["payment_card"] = it.id
                        }
                    }
                    // Change is requested only for cash payment with a non-empty amount.
                    if (cashPayment.isChecked) {
                        payChangeFrom.text?.also {
                            if (it.isNotEmpty())
                                params["change_from"] = payChangeFrom.text.toString()
                        }
                    }
                    // Delivery sends the picked address id, and self-pickup sends the branch at
                    // selectedAddressIndex when the place has branches.
                    if (!isSelfExport.isChecked) {
                        params["address_id"] = address?.id.toString()
                    } else {
                        params["self_export"] = "1"
                        if (placeAddresses.isNotEmpty())
                            params["self_export_branch"] = placeAddresses[selectedAddressIndex].id.toString()
                    }
                    // The delivery time is sent only when the selected slot has a value.
                    deliveryTimeView.deliveryTime?.also {deliveryTime ->
                        deliveryTime.value?.also {
                            params["deliver_until"] = it
                        }
                    }
                    // The orders list is marked for refresh before the request is sent, whatever
                    // the result of the request.
                    OrdersListFragment.isNeedRefresh = true
                    checkoutController.checkout(params)
                }
            } else if(controller is PlaceDetailsController
                && controller.result is PlaceDetails.Schedule) {
                // This result only arrives after the checkout button's validation passed.
                val result = controller.result as PlaceDetails.Schedule
                // An open place goes straight to cart validation; a closed place first asks
                // whether to place an advance order, showing its opening hours.
                if (result.isOpen) {
                    cartEditController.validate(placeId)
                } else {
                    val alertDialog = AlertDialog.Builder(requireContext())
                    alertDialog.setTitle("Внимание")
                    alertDialog.setMessage("Заведение сейчас закрыто. Ваш заказ будет обработан, как только заведение откроется.\n" +
                            "Время работы: ${result.whenOpen}.\nОформить предварительный заказ?")

                    alertDialog.setPositiveButton("Да") { _, _ ->
                        cartEditController.validate(placeId)
                    }
                    alertDialog.setNegativeButton("Нет", null)
                    alertDialog.create().show()
                }
            }
        }
    }

    /**
     * A failure while the loading page is shown switches to the error page with the controller's
     * message. A cart validation failure shows an alert that navigates back, and any other failure
     * only shows an alert.
     */
    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            checkoutButton.isEnabled = true
            progressBar.visibility = View.GONE
            if (flipper.displayedChild == 0) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            } else if(controller is CartEditController) {
                showAlert(
                    controller.errorMessage, "Внимание", { _, _ ->
                    activity?.onBackPressed()
                }, context
                )
            } else {
                showAlert(controller.errorMessage, "Внимание", context)
            }
        }
    }

    /**
     * Keys for the fragment arguments, the saved instance state and the comment history
     * preference.
     */
    companion object {
        private const val COMMENT_HISTORY = "comment_history"
        private const val PLACE_ID = "place_id"
        private const val DELIVERY_ADDRESS = "delivery_address"
        private const val IS_AUTH_SUCCESS = "is_auth_success"
        private const val IS_CHANGE_PHONE_INITIATE = "is_change_phone_initiate"

        /**
         * The place id is stored under PLACE_ID, which has the same value as the "place_id" key
         * that onActivityCreated reads.
         */
        @JvmStatic
        fun newInstance(placeId: String): CheckoutOrderFragment {
            return CheckoutOrderFragment().apply {
                arguments = Bundle().apply {
                    putString(PLACE_ID, placeId)
                }
            }
        }
    }
}
