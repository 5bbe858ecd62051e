/*
 * Shows the user's cart as a list of per-place carts inside a ViewFlipper: child 0 appears when a
 * load starts, 1 holds the list, 2 holds the error text, and EMPTY_CART_LAYOUT is used for an
 * empty cart. The fragment listens to the shared CartController. It registers in onActivityCreated
 * and unregisters only in onDestroy. It asks for the cart again on resume, on swipe, on retry,
 * after an item is removed and after the cart is cleared. Each successful load builds a new
 * CartAdapter. Checkout either opens CheckoutOrderFragment directly or first asks AccountManager
 * to add an account.
 */
package com.mivario.eda.cart

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.listeners.OnCheckoutClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.base.listeners.OnRemoveItemClickListener
import com.mivario.eda.cart.adapters.CartAdapter
import com.mivario.eda.cart.controllers.CartController
import com.mivario.eda.cart.controllers.CartEditController
import com.mivario.eda.cart.models.CartData
import com.mivario.eda.cart.models.PlaceCartItem
import com.mivario.eda.checkout.CheckoutOrderFragment
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.models.Place

class CartFragment : BaseFragment(), DataLoadListener {
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var flipper: ViewFlipper
    private lateinit var placesCartList: RecyclerView

    /**
     * Set in init so the flag is already in place before any lifecycle callback runs; this
     * fragment requests the cart itself in onResume.
     */
    init {
        isRefreshCartStateOnResume = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Корзина", mapOf("Просмотр" to ""))
    }

    override fun onResume() {
        super.onResume()
        // Results arrive through the listener registered in onActivityCreated, which runs before
        // the first onResume.
        CartController.getCart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cart, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.setTitle(R.string.cart)
        toolbar?.inflateMenu(R.menu.cart_menu)
        toolbar?.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.clear_cart) {
                Analytics.trackEvent("Корзина", mapOf("Нажатие кнопки" to menuItem.title.toString()))

                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Внимание")
                builder.setMessage("Вы действительно хотите очистить корзину?")
                builder.setPositiveButton("Да") { dialog, which ->
                    CartEditController().registerListener(object : DataLoadListener {
                        override fun onStarted(controller: BaseController<*, *>) {

                        }

                        override fun onSucceeded(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            // The request can finish after the fragment is detached, when context
                            // and views can no longer be used.
                            if (!isAdded) return
                            // Only a true result reloads the cart, so the emptied state appears; a
                            // false result leaves the screen as it was.
                            if (controller.result as Boolean) CartController
                                    .registerListener(this@CartFragment)
                                    .getCart()
                        }

                        override fun onFailed(controller: BaseController<*, *>) {
                            controller.unregisteredListener(this)
                            if (!isAdded) return
                            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }).cancel("-1")
                }
                builder.setNegativeButton("Нет", null)
                builder.show()
            }
            // Returning true marks every menu click as handled, not only clear_cart.
            true
        }
        // A tap on the toolbar scrolls the list back to its first item.
        toolbar?.setOnClickListener {
            placesCartList.smoothScrollToPosition(0)
        }
        swipeToRefresh = view.findViewById(R.id.swipe_to_refresh)
        swipeToRefresh.setColorSchemeResources(R.color.orange, R.color.orange_dark)
        swipeToRefresh.setOnRefreshListener { CartController.getCart() }
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        retryButton.setOnClickListener { CartController.getCart() }
        flipper = view.findViewById(R.id.flipper)
        placesCartList = view.findViewById(R.id.places_cart_list)
        placesCartList.layoutManager = LinearLayoutManager(context)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        CartController.registerListener(this).getCart()
    }

    override fun onDestroy() {
        super.onDestroy()
        CartController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        if (!isAdded) return
        // If the list is already showing, it stays visible during a refresh instead of flipping
        // back to child 0.
        if (!(flipper.displayedChild == 1)) flipper.displayedChild = 0
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (!isAdded) return
        // The result is read from CartController itself rather than from the controller argument.
        val cartData: CartData = CartController.result
        val placesCart: ArrayList<PlaceCartItem> = cartData.placesCart
        val adapter = CartAdapter(placesCart, requireContext(), this)
        // Whether the cart counts as empty is decided by the adapter's itemCount, not by the raw
        // list.
        val size = adapter.itemCount
        if (size > 0) {
            adapter.setItemPlaceClickListener(object : OnPlaceItemClickListener {
                override fun onClick(place: Place) {
                    startActivity(Intent(context, PlaceDetailsActivity::class.java).putExtra("place_id", place.id))
                }
            })
            adapter.setCheckoutClickListener(object : OnCheckoutClickListener {
                override fun onClick(placeId: String) {
                    if (EdaApp.isAccountExists()) {
                        checkoutOrder(placeId)
                    } else {
                        val am = AccountManager.get(context)
                        // The callback reads future.result, which throws if adding the account
                        // fails or is cancelled. In that case checkoutOrder is skipped and the
                        // exception is only printed. Handler() delivers the callback on the
                        // current thread's looper.
                        am.addAccount(
                                EdaAccount.TYPE, EdaAccount.TOKEN_FULL_ACCESS, null, null, activity,
                                { future -> try {
                                    val result = future.result
                                    checkoutOrder(placeId)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } },
                                Handler()
                        )
                    }
                }
            })
            adapter.setRemoveItemClickListener(object : OnRemoveItemClickListener {
                override fun onClick() {
                    // Removing an item reloads the whole cart so totals and emptiness are
                    // recomputed.
                    CartController.registerListener(this@CartFragment).getCart()
                }
            })
            placesCartList.adapter = adapter
            // The clear_cart menu item is shown only while there is something to clear.
            toolbar?.menu?.findItem(R.id.clear_cart)?.isVisible = true
            flipper.displayedChild = 1
        } else {
            toolbar?.menu?.findItem(R.id.clear_cart)?.isVisible = false
            flipper.displayedChild = EMPTY_CART_LAYOUT
        }
        // Any notice is shown after every successful load, whether or not the cart is empty.
        if (!cartData.notice.isNullOrEmpty()) showAlert(cartData.notice, "Внимание", context)
        // Stops the pull-to-refresh spinner for loads started by any trigger.
        swipeToRefresh.isRefreshing = false
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (!isAdded) return
        swipeToRefresh.isRefreshing = false
        // A failure during the first load replaces the screen with the error child. When the list
        // is already showing, it stays and the error appears only as a toast.
        if (!(flipper.displayedChild == 1)) {
            flipper.displayedChild = 2
            errorMessage.text = controller.errorMessage
        } else Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
    }

    private fun checkoutOrder(placeId: String) {
        val fragmentManager = getFragmentManager()
        // commitAllowingStateLoss lets this run from the AccountManager callback even after state
        // is saved, where commit would throw; the transaction may then be lost on restore.
        fragmentManager?.beginTransaction()
            ?.replace(R.id.content_frame, CheckoutOrderFragment.newInstance(placeId))
            ?.addToBackStack(null)
            ?.commitAllowingStateLoss()
    }

    companion object {
        /**
         * Index of the flipper child shown when the cart has no items.
         */
        const val EMPTY_CART_LAYOUT = 3

        @JvmStatic
        fun newInstance() = CartFragment()
    }
}
