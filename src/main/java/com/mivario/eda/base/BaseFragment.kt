/*
 * Base fragment that shows the cart total in the toolbar, wires toolbar navigation and the cart
 * button, shows HTML alerts with clickable links, and logs lifecycle events. Subclasses must
 * assign toolbar before super.onViewCreated runs, because the cart and navigation wiring there is
 * skipped while it is null. onResume then reloads the cart badge through CartController with a
 * listener that removes itself after one load. refreshWithTimer and the open refresh hook let
 * subclasses reload data at most once per interval, and rootFragmentManager walks up nested
 * BaseFragments to the outermost child manager.
 */
package com.mivario.eda.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.cart.CartActivity
import com.mivario.eda.cart.controllers.CartController
import com.mivario.eda.cuisines.CuisinesListFragment
import com.mivario.eda.dish.DishDetailsFragment
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.orders.OrderDetailsFragment
import com.mivario.eda.orders.OrdersListFragment
import com.mivario.eda.place.PlaceDetailsFragment
import com.mivario.eda.place.PlacesListFragment
import com.mivario.eda.reviews.places.PlaceReviewsFragment
import com.mivario.eda.search.SearchFragment

open class BaseFragment : Fragment() {
    /**
     * Time of the last timed refresh, or of the first call, in refreshWithTimer; 0 means no call
     * has been made yet.
     */
    var lastEnterTime: Long = 0
    /**
     * Every toolbar access here is null-safe, so a null toolbar skips the cart and navigation
     * wiring instead of failing.
     */
    var toolbar: Toolbar? = null
    var isUpButtonVisible = true
    /**
     * When true, onResume reloads the cart badge each time the fragment resumes.
     */
    var isRefreshCartStateOnResume = true

    /**
     * Loads the cart, then restyles the toolbar's cart action view. The listener removes itself on
     * success or on failure, so each call reacts to one load only. It is registered before
     * getCart() so that it receives that load's callbacks.
     */
    open fun refreshCartState() {
        CartController.registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {}
            override fun onSucceeded(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                val tvCartSum = toolbar?.menu?.findItem(R.id.cart)?.actionView?.findViewById<TextView?>(R.id.cart_sum)
                val imCart = toolbar?.menu?.findItem(R.id.cart)?.actionView?.findViewById<ImageView?>(R.id.cart)

                // A total of zero shows the plain icon and hides the sum. Any other total, for
                // example 450, shows the active icon and the text "450 ₽".
                when (CartController.getTotalSum()) {
                    0 -> {
                        imCart?.setImageResource(R.drawable.ic_cart)
                        tvCartSum?.visibility = View.GONE
                    }
                    else -> {
                        imCart?.setImageResource(R.drawable.ic_cart_active)
                        tvCartSum?.visibility = View.VISIBLE
                        tvCartSum?.text = CartController.getTotalSum().toString() + " ₽"

                    }
                }
            }

            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
            }
        }).getCart()
    }

    /**
     * Recurses through parent fragments and returns the child manager of the topmost one. Every
     * parent must be a BaseFragment, or the cast throws ClassCastException.
     */
    val rootFragmentManager: FragmentManager
        get() = if (parentFragment != null) {
            (parentFragment as BaseFragment).rootFragmentManager
        } else {
            childFragmentManager
        }

    /**
     * Renders message as legacy-mode HTML in a dialog whose OK button only dismisses it.
     * requireContext() throws if the fragment is not attached.
     */
    fun showAlert(message: String?, title: String, context: Context?) {
        val html = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        val alert = AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(html)
                .setPositiveButton("OK", null)
                .create()

        // The dialog's views exist only after show(), so the message TextView is looked up
        // afterwards. Setting LinkMovementMethod lets anchors in the HTML be tapped.
        alert.show()
        val textView = alert.findViewById<TextView?>(android.R.id.message) as TextView
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Same as the other overload, except that listener runs when OK is pressed.
     */
    fun showAlert(message: String?, title: String, listener: DialogInterface.OnClickListener, context: Context?) {
        val html = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        val alert = AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(html)
                .setPositiveButton("OK", listener)
                .create()

        alert.show()
        val textView = alert.findViewById<TextView?>(android.R.id.message) as TextView
        textView.movementMethod = LinkMovementMethod.getInstance()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("Fragment_Lifecycle", javaClass.name + " onCreate")

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.i("Fragment_Lifecycle", javaClass.name + " onAttach")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onViewCreated, so when toolbar is set, this listener
        // replaces the plain back handler assigned there.
        toolbar?.setNavigationOnClickListener { // Navigates up to the parent activity, or acts as Back when there is none.
            activity?.run {
                val upIntent = NavUtils.getParentActivityIntent(this)
                if (upIntent != null) {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task
                    // instead of stacking a new one.
                    upIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // When the parent is not part of this task, a fresh back stack is built up to
                    // it. Otherwise the activity returns to the existing parent.
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        val taskStackBuilder = TaskStackBuilder.create(this)
                        taskStackBuilder.addNextIntentWithParentStack(upIntent).startActivities()
                    } else {
                        NavUtils.navigateUpTo(this, upIntent)
                    }
                } else {
                    onBackPressed()
                }
            }
        }

        Log.i("Fragment_Lifecycle", javaClass.name + " onActivityCreated")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("Fragment_Lifecycle", javaClass.name + " onViewCreated")
        val cartMenuItem = toolbar?.menu?.findItem(R.id.cart)
        // Tapping the cart logs an analytics event naming the source screen, then opens
        // CartActivity.
        cartMenuItem?.actionView?.setOnClickListener {
            Analytics.trackEvent("Корзина", mapOf("Переход из" to eventParam))

            val i = Intent(requireContext(), CartActivity::class.java)
            startActivity(i)
        }

        // This up arrow only goes back; the listener set later in onActivityCreated takes its
        // place.
        if (isUpButtonVisible) {
            toolbar?.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
            toolbar?.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }

    }

    /**
     * Analytics label for the screen, chosen by this fragment's concrete class. Other subclasses
     * report their class name.
     */
    private val eventParam: String
        get() = when (this) {
            is MainPageFragment -> "Главная"
            is CuisinesListFragment -> "Кухни и категории"
            is SearchFragment -> "Поиск"
            is OrdersListFragment -> "Список заказов"
            is OrderDetailsFragment -> "Детали заказа"
            is DishDetailsFragment -> "Детали блюда"
            is PlaceDetailsFragment -> "Детали заведения"
            is PlacesListFragment -> "Список заведений"
            is PlaceReviewsFragment -> "Отзывы о заведении"
            else -> javaClass.name
        }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.i("Fragment_Lifecycle", javaClass.name + " onSaveInstanceState")
    }


    override fun onStop() {
        super.onStop()
        Log.i("Fragment_Lifecycle", javaClass.name + " onStop")
    }

    override fun onPause() {
        super.onPause()
        Log.i("Fragment_Lifecycle", javaClass.name + " onPause")
    }


    override fun onDestroy() {
        super.onDestroy()

        Log.i("Fragment_Lifecycle", javaClass.name + " onDestroy")
    }

    override fun onResume() {
        super.onResume()

        Log.i("Fragment_Lifecycle", javaClass.name + " onResume")
        // Runs on every resume, so the badge is reloaded each time the fragment returns to the
        // foreground.
        if (isRefreshCartStateOnResume) refreshCartState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.i("Fragment_Lifecycle", javaClass.name + " onHiddenChanged = " + hidden)
    }

    /**
     * Calls refresh() only after more than 300,000 (five minutes in milliseconds) has passed since
     * lastEnterTime; the first call just records the time. For example, with 1,000,000 stored, a
     * call with 1,250,000 does nothing, while 1,300,001 refreshes and stores 1,300,001. The
     * interval therefore counts from the last refresh, not from the last call.
     */
    fun refreshWithTimer(currentTime: Long) {
        Log.i("Fragment_Special", "${javaClass.name} currentTime = $currentTime")

        if (lastEnterTime != 0.toLong()) {
            if (currentTime - lastEnterTime > (1000 * 60 * 5)) {
                refresh()
                lastEnterTime = currentTime
            }
        } else {
            lastEnterTime = currentTime
        }

    }

    /**
     * Hook for subclasses to reload their data; this version only logs.
     */
    open fun refresh() {
        Log.i("Fragment_Special", "${javaClass.name} refresh")

    }


    companion object {
        const val NO_INTERNET_CONNECTION = "Отсутствует интернет-соединение."
        /**
         * Integer codes for screen states, from 0 (please wait) to 3 (empty).
         */
        const val EMPTY_LAYOUT = 3
        const val ERROR_LAYOUT = 2
        const val CONTENT_LAYOUT = 1
        const val PLEASE_WAIT_LAYOUT = 0
    }
}
