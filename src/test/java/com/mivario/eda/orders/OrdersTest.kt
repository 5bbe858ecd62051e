/*
 * Robolectric tests that drive the orders tab, the order screen and the claim screen against the
 * in-process stub server `Backend.server`, whose state they seed directly. Helpers sign the device
 * in by adding an Android account and linking the app guid on the server. They write `State.Order`
 * records into the server's order map, then open `MainActivity`'s orders tab or `OrderActivity`.
 * `settle` polls: it idles the main looper in 20 ms steps until a condition holds. The row,
 * spinner and dialog helpers wait until their views are laid out before returning them, and
 * assertions check both the UI and the mutated server state.
 */
package com.mivario.eda.orders

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cart.CartActivity
import com.mivario.eda.main.MainActivity
import com.mivario.eda.orders.adapters.OrdersAdapter
import com.mivario.eda.orders.claim.ClaimActivity
import com.mivario.eda.orders.models.Order
import com.mivario.eda.payment.PaymentActivity
import eda.stub.Catalog
import eda.stub.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class OrdersTest {

    /**
     * Kept in the companion so the counter survives JUnit's new instance per test, which keeps
     * order ids unique across the whole run; the first order gets "90001".
     */
    companion object { val ids = AtomicInteger(90000) }

    /**
     * A getter, so each use reads the server's current state object instead of one captured at
     * construction.
     */
    private val state get() = Backend.server.state
    /**
     * Keeps only places with at least one dish that is not sold out, because `order()` must find
     * such a dish; tests index `places[0]` and `places[1]`, so the catalog needs two such places.
     */
    private val places: List<Catalog.Place> by lazy {
        state.cat.places.filter { p -> state.cat.dishes.any { it.place == p.id && !it.soldOut } }
    }

    /** Signs the device in to a fresh account (phone 99919000NN) as the sign-in flow would. */
    private fun signIn(n: Int): String {
        // `%02d` pads `n` to two digits, so `signIn(1)` links "9991900001" and returns
        // "+79991900001"; tests pass distinct numbers so their accounts differ.
        val phone = "99919000%02d".format(n)
        // The local account makes the app treat itself as signed in, and the server link in the
        // next step makes its requests belong to that phone; the tests here need both.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account(phone, EdaAccount.TYPE), null, null)
        Backend.server.signIn(EdaApp.getGuid(), phone)
        return "+7$phone"
    }

    /** Puts an order on the server as a checkout would have. */
    private fun order(owner: String, status: String, place: Catalog.Place = places[0], paid: String? = null,
                      rated: Boolean = false, created: LocalDateTime = LocalDateTime.now()): State.Order = synchronized(state) {
        // Runs under the state lock, so the server never sees a half-filled order; `first` throws
        // if the place has no dish left that is not sold out.
        val d = state.cat.dishes.first { it.place == place.id && !it.soldOut }
        State.Order().also { o ->
            o.id = ids.incrementAndGet().toString(); o.owner = owner; o.place = place.id; o.status = status
            // A null `paid` means cash with a null payment status; any other value marks the order
            // online with that status.
            o.pay = if (paid == null) "cash" else "online"; o.paymentStatus = paid; o.rated = rated
            // Only awaiting-payment orders get a deadline, 15 minutes ahead and cut to whole
            // seconds, which the countdown test reads as "14:" once time has passed.
            if (status == "awaiting_payment") o.validUntil = OffsetDateTime.now().plusMinutes(15).truncatedTo(ChronoUnit.SECONDS).toString()
            o.phone = "+7 999 111-22-33"; o.name = "Анна"; o.comment = ""; o.discountCard = ""; o.address = "ул. Ленина, 1"
            o.deliveryTime = "Как можно скорее"; o.personCount = 1; o.deliveryPrice = 150; o.created = created; o.updated = created
            // One line with a quantity of 2, which later assertions rely on: the total is `2 *
            // price` and the repeated cart holds count 2.
            o.lines.add(State.OrderLine(d.id, listOf(), 2, d.name, d.images[0], d.price, 0, ""))
            // The object stored here is the one the server mutates, so tests can read the new
            // status or claims straight from the returned order.
            state.orders[o.id] = o
        }
    }

    /**
     * Passed to `Backend.waitUntil` as its condition; each evaluation first runs 20 ms of queued
     * main-thread work, so UI callbacks and server answers get delivered, and then asks `done`.
     */
    private fun settle(done: () -> Boolean) = Backend.waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done()
    }

    /**
     * The default builds and sets up a fresh activity; a caller passes its own controller when it
     * later needs to recreate that activity.
     */
    private fun ordersTab(c: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): OrdersListFragment {
        val a = c.get()
        a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_orders
        var f: Fragment? = null
        // The list sits inside the "my_orders" fragment, in its child manager's content frame;
        // polling continues until that slot holds an `OrdersListFragment`.
        settle { f = a.supportFragmentManager.findFragmentByTag("my_orders")?.childFragmentManager?.findFragmentById(R.id.content_frame); f is OrdersListFragment }
        return f as OrdersListFragment
    }

    private val OrdersListFragment.adapter get() = requireView().findViewById<RecyclerView>(R.id.orders_list).adapter as OrdersAdapter
    /**
     * Drops adapter items that are not orders, such as the paging footer, so sizes count orders
     * only.
     */
    private val OrdersListFragment.rows get() = adapter.items.filterIsInstance<Order>()
    /**
     * Tests here expect child 1 once content is shown, 3 when signed out and 4 after hiding every
     * order.
     */
    private val Fragment.shown get() = requireView().findViewById<ViewFlipper>(R.id.flipper).displayedChild
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    /**
     * Runs the toolbar menu item's handler as a tap would, without opening the menu.
     */
    private fun Fragment.menu(id: Int) = requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /** The filter spinner once it holds [count] filters and has made its first selection. */
    private fun OrdersListFragment.spinner(id: Int, count: Int): Spinner = requireView().findViewById<Spinner>(id).also { sp ->
        settle { sp.adapter?.count == count && sp.selectedView != null }
    }
    /**
     * The index of the first entry whose text equals `name`; `first` throws if no entry matches.
     */
    private fun position(sp: Spinner, name: String) = (0 until sp.count).first { sp.getItemAtPosition(it).toString() == name }

    /** The row view at adapter position [pos], laid out in the list. */
    private fun OrdersListFragment.rowAt(pos: Int): View {
        val list = requireView().findViewById<RecyclerView>(R.id.orders_list)
        // The scroll sits inside the poll because `RecyclerView` only creates holders for laid-out
        // positions; the loop repeats until the holder for `pos` exists.
        settle { list.scrollToPosition(pos); list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    /** The row of order [id], once the list has loaded it. */
    private fun OrdersListFragment.row(id: String): View {
        settle { rows.any { it.id == id } }
        // Looks up the index in `adapter.items`, footer included, because `rowAt` takes an adapter
        // position, not an index into `rows`.
        return rowAt(adapter.items.indexOfFirst { it is Order && it.id == id })
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun Fragment.dialog(tag: String): AlertDialog {
        // A dialog fragment builds and shows its dialog after its transaction runs, so the poll
        // waits until the tagged fragment's dialog is showing.
        settle { (childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return (childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }
    /**
     * Fills the first `EditText` found depth-first in the dialog's window; `!!` throws if the
     * dialog has none.
     */
    private fun AlertDialog.type(text: String) = apply { editText(window!!.decorView)!!.setText(text) }
    private fun AlertDialog.yes() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Depth-first: the view itself if it is an `EditText`, otherwise the first match among its
     * children in child order, or null.
     */
    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** The order's screen as its intent opens it, once it shows the order. */
    private fun opened(id: String): Pair<ActivityController<OrderActivity>, Fragment> {
        val c = Robolectric.buildActivity(OrderActivity::class.java, Intent().putExtra("order_id", id)).setup()
        val f = c.get().supportFragmentManager.findFragmentByTag("order_fragment")!!
        // Child 1 of the flipper is the loaded order, so the screen is returned only after its
        // request has finished.
        settle { f.shown == 1 }
        return c to f
    }

    /**
     * For tests that need the activity and fragment but no lifecycle control.
     */
    private fun details(id: String): Pair<OrderActivity, Fragment> = opened(id).let { (c, f) -> c.get() to f }

    @Test
    fun ordersTabListsPagesFiltersAndHidesAll() {
        val me = signIn(1)
        val old = LocalDateTime.now().minusMonths(2)
        // Twelve orders in all: six finished ones two months old, three at each place, and six new
        // ones at the first place.
        repeat(3) { order(me, "done", places[0], created = old) }
        repeat(3) { order(me, "done", places[1], created = old) }
        repeat(6) { order(me, "new", places[0]) }
        val f = ordersTab()
        // The first page holds 10 of the 12 orders.
        settle { f.shown == 1 && f.rows.size == 10 }
        val first = f.rows[0]
        // The delivery figure 150 is the `deliveryPrice` that `order()` sets.
        assertEquals("Сумма заказа: ${first.totalSum} ₽, доставка: 150 ₽", f.row(first.id).findViewById<TextView>(R.id.total_sum).text)
        // Laying out the last loaded row (position 9) makes the list ask for the next page, which
        // brings all 12.
        f.rowAt(9)
        settle { f.rows.size == 12 }

        // Both spinners are read with three entries before any filter is applied.
        val place = f.spinner(R.id.sort_type_place, 3)
        f.spinner(R.id.sort_type_date, 3)
        place.setSelection(position(place, places[1].name))
        // The second place only has its three old finished orders.
        settle { f.rows.size == 3 && f.rows.all { it.place.name == places[1].name } }
        // With that place chosen, the date spinner is expected to rebuild with two entries.
        f.spinner(R.id.sort_type_date, 2)
        place.setSelection(position(place, places[0].name))
        // The first place has 3 finished and 6 new orders, so 9 rows.
        settle { f.rows.size == 9 }
        // Date entry 2 leaves just the three two-month-old finished orders of the first place.
        f.spinner(R.id.sort_type_date, 3).setSelection(2)
        settle { f.rows.size == 3 && f.rows.all { it.place.name == places[0].name && it.status.name == "Done" } }

        f.menu(R.id.hide_all)
        latestDialog().yes()
        // Confirming must mark every order of this guid hidden on the server, empty the list and
        // switch the flipper to child 4.
        settle { Backend.server.ordersOf(EdaApp.getGuid()).all { it.hidden } && f.shown == 4 && f.rows.isEmpty() }
    }

    @Test
    fun signedOutOrdersTabShowsSignIn() {
        val f = ordersTab()
        // Without a signed-in account the list shows child 3 instead of loading orders.
        settle { f.shown == 3 }
    }

    @Test
    fun detailsShowOrderCallAndRepeatIntoCart() {
        // A non-null `paid` makes the order online with status "paid", which the payment-status
        // label shows.
        val o = order(signIn(2), "done", paid = "paid")
        val (a, f) = details(o.id)
        assertEquals("Завершен", f.text(R.id.order_status))
        assertEquals("Заказ оплачен", f.text(R.id.order_payment_status))
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.order_payment_status).visibility)
        assertEquals("+7 999 111-22-33", f.text(R.id.order_user_phone))
        // The line's quantity is 2, so the total is twice the dish price.
        assertEquals("Сумма заказа ${2 * o.lines[0].price()} ₽", f.text(R.id.order_total_sum))
        assertEquals(1, f.requireView().findViewById<RecyclerView>(R.id.order_dish_list).adapter!!.itemCount)

        f.requireView().findViewById<Button>(R.id.order_call).performClick()
        // `nextStartedActivity` consumes the recorded intent, so later checks see only intents
        // started after this one.
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial number comes from the place's catalog entry, not from the order's customer
        // phone.
        assertEquals("tel:" + state.cat.place(o.place).phone, dial.data.toString())

        f.requireView().findViewById<Button>(R.id.order_repeat).performClick()
        latestDialog().yes()
        // Repeating copies the order line into the server cart with its quantity of 2.
        settle { Backend.server.cartOf(EdaApp.getGuid()).any { it.dishId == o.lines[0].dishId() && it.count == 2 } }
        // `peek` leaves the intent queued; the cart screen opens only after the server has
        // answered.
        settle { shadowOf(a).peekNextStartedActivity()?.component?.className == CartActivity::class.java.name }
    }

    @Test
    fun cancelAndDoneChangeOrderOnServerAndInRow() {
        val me = signIn(3)
        val delivered = order(me, "delivered")
        val fresh = order(me, "new")
        val f = ordersTab()
        // Both orders must be listed before their rows are looked up.
        settle { f.rows.size == 2 }

        f.row(fresh.id).findViewById<Button>(R.id.order_cancel).performClick()
        val cancel = f.dialog("cancel_order_dialog")
        cancel.yes()
        // An empty reason leaves the dialog open and sends nothing.
        assertTrue(cancel.isShowing) // a reason is required
        cancel.type("Передумал").yes()
        // `fresh` is the very object the server updates, so its status and reason show the server
        // side directly.
        settle { fresh.status == "canceled_by_user" && !cancel.isShowing }
        assertEquals("Передумал", fresh.cancellationReason)
        assertEquals("Отменен", f.row(fresh.id).findViewById<TextView>(R.id.order_status).text)
        // Once the order is canceled, its row hides the cancel button.
        assertEquals(View.GONE, f.row(fresh.id).findViewById<Button>(R.id.order_cancel).visibility)

        f.row(delivered.id).findViewById<Button>(R.id.order_done).performClick()
        f.dialog("done_order_dialog").yes()
        settle { delivered.status == "done" && f.row(delivered.id).findViewById<TextView>(R.id.order_status).text == "Завершен" }
        assertEquals("Ваш заказ успешно завершен.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doneAnsweredAfterARotation() {
        val o = order(signIn(10), "delivered")
        val (c, f) = opened(o.id)
        f.requireView().findViewById<Button>(R.id.order_done).performClick()
        // The button is captured before the rotation so the test can check that this same
        // pre-rotation view is re-enabled afterwards.
        val yes = f.dialog("done_order_dialog").getButton(AlertDialog.BUTTON_POSITIVE)
        // the server answers once the screen has turned and the dialog it answers is gone
        synchronized(state) { yes.performClick(); c.recreate() }
        // The order must reach "done" and the old dialog's button must come back enabled, even
        // though its screen was recreated before the answer.
        settle { o.status == "done" && yes.isEnabled }

        // the same on the Orders tab, whose row asked for the dialog
        val row = order(o.owner, "delivered")
        // A controller of its own, so this activity can be recreated while its row's dialog is
        // waiting.
        val m = Robolectric.buildActivity(MainActivity::class.java).setup()
        val l = ordersTab(m)
        l.row(row.id).findViewById<Button>(R.id.order_done).performClick()
        val done = l.dialog("done_order_dialog").getButton(AlertDialog.BUTTON_POSITIVE)
        synchronized(state) { done.performClick(); m.recreate() }
        settle { row.status == "done" && done.isEnabled }
    }

    @Test
    fun helpSendsClaimForFinishedOrderAndOpensClaimScreenForActive() {
        val me = signIn(4)
        val done = order(me, "done", paid = "paid")
        val (_, f) = details(done.id)
        f.menu(R.id.claim)
        val claim = f.dialog("claim_dialog")
        claim.type("Курьер опоздал").yes()
        // The server stores the dialog text as the order's only claim, and the dialog closes once
        // it has answered.
        settle { done.claims == listOf("Курьер опоздал") && !claim.isShowing }
        assertEquals("Ваше сообщение успешно отправлено.", ShadowToast.getTextOfLatestToast())

        val active = order(me, "new", paid = "paid")
        val (a, g) = details(active.id)
        g.menu(R.id.claim)
        // For an order still in progress the claim menu starts `ClaimActivity` with the order id
        // instead of showing a dialog.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ClaimActivity::class.java.name, next.component!!.className)
        assertEquals(active.id, next.getStringExtra("order_id"))
    }

    // Rules -----------------------------------------------------------------------------------

    @Test
    fun rowButtonsFollowStatusAndFlags() {
        val me = signIn(5)
        // expected visible buttons: cancel, done, pay, review
        val cases = listOf(
            order(me, "new") to "C---", order(me, "cooking") to "C---", order(me, "delivered") to "CD-R",
            order(me, "awaiting_payment", paid = "not_paid") to "C-P-", order(me, "done") to "---R",
            order(me, "done", rated = true) to "---R", order(me, "canceled") to "----", order(me, "proposed_cancel") to "----")
        // The tab must list all eight cases before rows are looked up.
        val f = ordersTab()
        settle { f.rows.size == cases.size }
        for ((o, want) in cases) {
            val row = f.row(o.id)
            // Builds one letter per button in the order C, D, P, R, with '-' for any button not
            // visible; a delivered order should give "CD-R".
            val got = listOf(R.id.order_cancel to 'C', R.id.order_done to 'D', R.id.order_pay to 'P', R.id.order_review to 'R')
                .map { (id, c) -> if (row.findViewById<View>(id).visibility == View.VISIBLE) c else '-' }.joinToString("")
            // The failure message names the status, plus "rated" when set, so a failing case can
            // be told apart.
            assertEquals(o.status + (if (o.rated) " rated" else ""), want, got)
        }
        // `cases[5]` is the rated finished order and `cases[4]` the unrated one; their review
        // buttons differ only in label.
        assertEquals("Оценка", f.row(cases[5].first.id).findViewById<Button>(R.id.order_review).text)
        assertEquals("Оценить", f.row(cases[4].first.id).findViewById<Button>(R.id.order_review).text)
        // `cases[7]`, a proposed cancellation, shows the same status label as a canceled order.
        assertEquals("Отменен", f.row(cases[7].first.id).findViewById<TextView>(R.id.order_status).text)
    }

    @Test
    fun awaitingPaymentDetailsCountDownAndPay() {
        val o = order(signIn(6), "awaiting_payment", paid = "not_paid")
        val (a, f) = details(o.id)
        val pay = f.requireView().findViewById<Button>(R.id.order_pay)
        // The deadline is 15 minutes ahead cut to whole seconds, so once the countdown has ticked
        // the label reads 14 and some seconds.
        settle { pay.text.startsWith("Оплатить (14:") }
        val shown = listOf(R.id.order_cancel, R.id.order_pay, R.id.order_call, R.id.order_repeat, R.id.order_done)
            .map { f.requireView().findViewById<View>(it).visibility == View.VISIBLE }
        // Expected visibility for cancel, pay, call, repeat and done: only cancel and pay show
        // while payment is pending.
        assertEquals(listOf(true, true, false, false, false), shown)
        pay.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, next.component!!.className)
        // The payment page URL is the server base followed by "/pay/" and the order id.
        assertEquals(Backend.url + "/pay/" + o.id, next.getStringExtra("payment_url"))
    }

    @Test
    fun claimScreenTextDependsOnPayment() {
        val me = signIn(7)
        // Each pair is a payment status and a phrase the claim text must contain for it.
        for ((paid, want) in listOf("paid" to "Условиям доставки", "not_paid" to "Оплатить заказ можно здесь.")) {
            val o = order(me, "accepted", paid = paid)
            val c = Robolectric.buildActivity(ClaimActivity::class.java, Intent().putExtra("order_id", o.id)).setup()
            val f = c.get().supportFragmentManager.findFragmentByTag("claim_fragment")!!
            settle { f.shown == 1 }
            assertTrue(paid, f.text(R.id.claim_description).contains(want))
            // Both texts must also name the order's place from the catalog.
            assertTrue(paid, f.text(R.id.claim_description).contains(state.cat.place(o.place).name))
        }
    }

    /** The footer's "try again" keeps the place filter. */
    @Test
    fun footerRetryKeepsFilters() {
        val me = signIn(8)
        // 22 new orders, 11 at each place, interleaved by creation.
        repeat(11) { order(me, "new", places[0]); order(me, "new", places[1]) }
        val f = ordersTab()
        settle { f.rows.size == 10 }
        val place = f.spinner(R.id.sort_type_place, 3)
        place.setSelection(position(place, places[0].name))
        // After filtering, the first page again holds 10 rows, all from the first place.
        settle { f.rows.size == 10 && f.rows.all { it.place.name == places[0].name } }
        // With the session's user cleared, the server no longer treats the guid as signed in, so
        // the next page request fails and the footer shows an error.
        synchronized(state) { state.session(EdaApp.getGuid()).user = null }
        f.rowAt(9)
        settle { f.adapter.hasFooterError() }
        Backend.server.signIn(EdaApp.getGuid(), me)
        // The footer is the last adapter item; its retry button reloads with the filter still
        // selected.
        f.rowAt(f.adapter.itemCount - 1).findViewById<Button>(R.id.repeatLoadButton).performClick()
        // 11 rows means the retried page brought the first place's last order, and the next check
        // confirms no other place slipped in.
        settle { f.rows.size >= 11 }
        assertTrue(f.rows.all { it.place.name == places[0].name })
    }

    /** A status push after a pause without a stop still reloads the open order. */
    @Test
    fun detailsFollowStatusPushAfterPause() {
        val o = order(signIn(9), "new")
        val (c, f) = opened(o.id)
        // Counts requests the server recorded for "/orders/get", so a reload shows up as a larger
        // count.
        val gets = { Backend.server.paths().count { "/orders/get" in it } }
        val before = gets()
        // A pause followed by a resume, without a stop, must itself start a reload.
        c.pause().resume()
        settle { gets() > before }
        Thread.sleep(300) // the reload of onResume lands first
        // One pass of the looper delivers the reload's result before the status changes.
        settle { true }
        Backend.server.setOrderStatus(o.id, "cooking")
        // The local broadcast carries the order id, and the open screen reacts by fetching the
        // order again.
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(Intent("change_status").putExtra("order_id", o.id))
        settle { f.text(R.id.order_status) == "Готовится" }
    }
}
