/*
 * Shows the user's saved addresses and hands the chosen one back to the host activity.
 * UserAddressesListController loads the list and reports through the DataLoadListener callbacks,
 * which switch the ViewFlipper between three pages: child 0 while a load runs, child 1 for the
 * list and child 2 for the error text. Tapping a list item, or receiving a newly added address
 * from AddAddressFragment, puts the address into the activity result under USER_ADDRESS and
 * finishes the activity. A companion flag decides whether an empty list opens AddAddressFragment
 * at once.
 */
package com.mivario.eda.adresses

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.adresses.adapters.AddressesAdapter
import com.mivario.eda.adresses.controllers.UserAddressesListController
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.dividers.SimpleDividerItemDecoration

class AddressesFragment : BaseFragment(), DataLoadListener {

    /**
     * Holds the loaded addresses in `result`; this fragment is its listener from onActivityCreated
     * until onDestroy.
     */
    private val addressesListController = UserAddressesListController()
    private lateinit var flipper: ViewFlipper
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var userAddress: UserAddress
    private lateinit var addressesList: RecyclerView
    private lateinit var addAddress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A newly added address is returned to the calling activity right away
        setFragmentResultListener("address_added_request_key") { _, bundle ->
            val newAddress = bundle.getString("new_address_key")
            // A result without the string leaves the screen open and unchanged.
            if (newAddress != null) {
                // The address arrives as JSON and is parsed with the controller's own gson
                // instance.
                this.userAddress =
                    addressesListController.gson.fromJson(newAddress, UserAddress::class.java)
                activity?.setResult(
                    Activity.RESULT_OK, Intent()
                        .putExtra(USER_ADDRESS, userAddress)
                )
                activity?.finish()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_addresses, container, false)

        this.toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = "Мои адреса"

        toolbar?.setOnClickListener {
            addressesList.smoothScrollToPosition(0)
        }

        addressesList = view.findViewById(R.id.addresses_list)

        addressesList.layoutManager = LinearLayoutManager(requireContext())

        addressesList.addItemDecoration(SimpleDividerItemDecoration(requireContext()))

        flipper = view.findViewById(R.id.flipper)
        retryButton = view.findViewById(R.id.retry_button)
        // Retrying only restarts the load; the listener callbacks below move the flipper.
        retryButton.setOnClickListener {
            addressesListController.getAddresses()
        }

        errorMessage = view.findViewById(R.id.error_text)
        addAddress = view.findViewById(R.id.add_new_address)
        // The transaction is added to the back stack, so pressing back returns to this list.
        addAddress.setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.content_frame, AddAddressFragment())
                ?.addToBackStack(null)
                ?.commit()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The listener is registered before the load starts so that its callbacks reach this
        // fragment.
        addressesListController.registerListener(this)
        addressesListController.getAddresses()
    }

    override fun onDestroy() {
        super.onDestroy()
        addressesListController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // Callbacks can arrive after the fragment is detached, when its views and requireContext
        // are unusable.
        if (!isAdded) {
            return
        }
        // Once the list is on screen, a reload keeps it visible instead of going back to page 0.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) {
            return
        }
        val isAddressesEmpty = addressesListController.result.isEmpty()
        // With no saved addresses, go straight to adding one if that is enabled
        if (isAddressesEmpty && isStartToAddAddressAfterLaunch) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.content_frame, AddAddressFragment())
                ?.addToBackStack(null)
                ?.commit()
        } else {
            val addresses = addressesListController.result
            // Each successful load builds a fresh adapter over the controller's current result.
            addressesList.adapter = AddressesAdapter(requireContext(),
                addresses,
                object : AddressesAdapter.OnAddressItemSelectedListener {
                    override fun onAddressItemClick(address: UserAddress) {
                        activity?.setResult(
                            Activity.RESULT_OK, Intent()
                                .putExtra(USER_ADDRESS, address)
                        )
                        activity?.finish()
                    }
                })
            flipper.displayedChild = 1
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) {
            return
        }
        // Example: if the first load fails, page 2 shows the message; if a later retry fails while
        // the list is shown, the list stays and the message appears as a toast.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2
            errorMessage.setText(controller.errorMessage)
        } else {
            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        /**
         * Intent extra key used by both result paths, the list tap and the added-address result.
         */
        const val USER_ADDRESS = "user_address"

        /**
         * Lives in the companion, so one value is shared by every instance for the whole process;
         * it starts as true.
         */
        private var isStartToAddAddressAfterLaunch = true

        fun setStartToAddAddressAfterLaunch(state: Boolean) {
            isStartToAddAddressAfterLaunch = state
        }

        fun isStartToAddAddressAfterLaunch(): Boolean {
            return isStartToAddAddressAfterLaunch
        }

        @JvmStatic
        fun newInstance() = AddressesFragment()
    }
}
