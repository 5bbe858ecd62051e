/*
 * Robolectric tests of online payment at checkout and of the payment web page. `checkoutForm`
 * signs in with `Shop` helpers, adds a dish, opens the cart and fills the checkout form for one
 * place. Tests then pick online payment, manage saved cards stored in the server's user record, or
 * check out and follow the started `PaymentActivity`. The page's `WebViewClient` and bridge
 * callbacks are driven by hand with fake requests and errors, and the resulting activity starts,
 * toasts and finishing are checked. `Shop.settle` runs after every test.
 */
package com.mivario.eda.payment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cart.Shop
import com.mivario.eda.orders.OrderActivity
import eda.stub.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @After
    fun settle() = Shop.settle()

    /**
     * The server's orders for this device's guid; tests take the last one as the order just
     * placed.
     */
    private fun orders() = Backend.server.ordersOf(EdaApp.getGuid())

    /** Signed in, Pizza House dishes in the cart, the checkout form open with its address picked. */
    private fun checkoutForm(phone: String) = with(Shop) {
        signIn(phone)
        add("103")
        val home = address("Дом", "ул. Ленина, 5", "Центр")
        val cart = openCart()
        val form = cart.checkout("Pizza House")
        form.type(R.id.user_name, "Пётр")
        deliverAddress(cart, form, home)
        Pair(cart, form)
    }

    /**
     * Writes the card straight into the server user's card map, keyed by `id`, before the form
     * loads its card list.
     */
    private fun card(id: String, number: String, primary: Boolean) = State.Card().also {
        it.id = id; it.card = number; it.paymentSystem = "visa"; it.primary = primary
        Backend.server.state.userOf(EdaApp.getGuid()).cards[id] = it
    }

    /**
     * Confirms the most recent alert, which is the card removal prompt.
     */
    private fun confirmRemoval() =
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * A minimal request; `mainFrame` lets a test report the request as a sub-resource such as an
     * image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs the call on a new thread and waits for it, since calls from page script reach a
     * JavaScript bridge off the main thread.
     */
    private fun onBridgeThread(call: () -> Unit) = Thread(call).apply { start(); join() }

    @Test
    fun onlineOrderOpensThePaymentPageAndItsResultUrlOpensTheOrder() = with(Shop) {
        val (cart, form) = checkoutForm("+79990001801")
        form.tap(R.id.online_payment)
        form.tap(R.id.checkout_button)
        // `peek` waits without consuming; the next step takes the intent out of the queue.
        until { shadowOf(cart).peekNextStartedActivity()?.component?.className == PaymentActivity::class.java.name }
        val pay = shadowOf(cart).nextStartedActivity
        val o = orders().last()
        // An online order is created in the awaiting-payment state before any payment happens.
        assertEquals("awaiting_payment", o.status)
        assertEquals(Backend.url + "/pay/" + o.id, pay.getStringExtra(PaymentActivity.PAYMENT_URL))

        val page = Robolectric.buildActivity(PaymentActivity::class.java, pay).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        assertEquals(Backend.url + "/pay/" + o.id, shadowOf(web).lastLoadedUrl)
        // the payment provider sends the browser to the shop's result page
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://edasakhalin.ru/p/success?MNT_TRANSACTION_ID=" + o.id))
        // The result URL's transaction id picks the order to open, and the payment page finishes
        // itself.
        val next = shadowOf(page).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, next.component!!.className)
        assertEquals(o.id, next.getStringExtra("order_id"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun bridgeCallsFromTheShopPageOpenTheOrderOrCloseWithAToast() {
        val intent = Intent().putExtra(PaymentActivity.PAYMENT_URL, "https://edasakhalin.ru/p/pay?id=77")
        val page = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        val fragment = page.supportFragmentManager.findFragmentByTag("payment_fragment") as PaymentFragment
        // A page on another host is running, so the success call that follows must start nothing.
        shadowOf(web).webViewClient.onPageStarted(web, "https://other.example/p", null)
        onBridgeThread { fragment.onPaymentSuccess("77") }
        assertNull(shadowOf(page).nextStartedActivity)

        // Once the page on the payment URL has started, the same call is accepted.
        shadowOf(web).webViewClient.onPageStarted(web, "https://edasakhalin.ru/p/pay?id=77", null)
        onBridgeThread { fragment.onPaymentSuccess("77") }
        val order = shadowOf(page).nextStartedActivity
        // The success intent carries an action and the order id given by the bridge.
        assertEquals("order_online_payment_success", order.action)
        assertEquals("77", order.getStringExtra("order_id"))

        onBridgeThread { fragment.onPaymentError() }
        // The toast is posted from the bridge thread, so it only appears after the main looper
        // runs.
        Shop.idle()
        assertEquals("При попытке оплаты произошла ошибка.", ShadowToast.getTextOfLatestToast())
        assertTrue(page.isFinishing)
    }

    @Test
    fun anImageThatFailsItsHostLookupLeavesThePageShown() {
        val url = "https://delivery.example/p/pay?id=78"
        val page = Robolectric.buildActivity(PaymentActivity::class.java, Intent().putExtra(PaymentActivity.PAYMENT_URL, url)).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        // A failed host lookup for a sub-resource, not the main frame.
        client.onReceivedError(web, request("https://cdn.example/logo.png", mainFrame = false), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onPageFinished(web, url)
        // The flipper stays on child 1, the page, instead of switching to an error view.
        assertEquals(1, page.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
    }

    @Test
    fun savedCardsListPickAndRemoveThenPayWithThePickedCard() = with(Shop) {
        val (_, form) = checkoutForm("+79990001802")
        card("c1", "4111 **** **** 1111", true); card("c2", "5500 **** **** 2222", false)
        form.tap(R.id.online_payment)
        val list = form.findViewById<RecyclerView>(R.id.payment_cards)
        // Two saved cards plus a row for paying with another card or SBP, so three rows.
        until { list.childCount == 3 && list.row("Другая карта или СБП") != null }
        list.row("5500 **** **** 2222")!!.performClick()
        // Picks the second card first, then removes the primary one, so the pick must survive the
        // removal.
        list.row("4111 **** **** 1111")!!.tap(R.id.card_remove)
        confirmRemoval()
        until { list.childCount == 2 }
        // Only the removed card is gone from the server's record.
        assertEquals(setOf("c2"), Backend.server.state.userOf(EdaApp.getGuid()).cards.keys)
        form.tap(R.id.checkout_button)
        until { dialog()?.message()?.contains("успешно оформлен") == true }
        // The placed order is paid with the picked card.
        assertEquals(listOf("c2", "paid"), orders().last().let { listOf(it.paymentCard, it.paymentStatus) })
    }

    @Test
    fun removingTheLastSavedCardEmptiesTheList() = with(Shop) {
        val (_, form) = checkoutForm("+79990001803")
        card("c9", "2200 **** **** 9999", true)
        form.tap(R.id.online_payment)
        val list = form.findViewById<RecyclerView>(R.id.payment_cards)
        // One card plus the row for another card.
        until { list.childCount == 2 }
        list.row("2200 **** **** 9999")!!.tap(R.id.card_remove)
        confirmRemoval()
        // With the last card removed the adapter drops every row, the other-card row included.
        until { list.adapter!!.itemCount == 0 }
    }
}
