/*
 * Walks the checkout form, opened from the cart, through ordering, validation, place rules, a
 * phone change and a pre-order, using Shop's helpers against the stub. Each test signs in a
 * different phone, seeds the cart and opens the form for one place. Screens that the form starts
 * are either run or answered through Shop. Results are checked both on the form's views and in the
 * order the stub recorded. The stub's request log is compared before and after the checkout tap to
 * check which calls are made.
 */
package com.mivario.eda.checkout

import android.accounts.Account
import android.accounts.AccountManager
import android.view.View
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cart.Shop
import com.mivario.eda.orders.OrderActivity
import com.mivario.eda.views.SelectAddressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    @After
    fun settle() = Shop.settle()

    /**
     * Returns the stub's most recent order for this session, read after the success dialog.
     */
    private fun lastOrder() = Backend.server.ordersOf(EdaApp.getGuid()).last()

    @Test
    fun checkoutWithAddressTimePersonsCashAndCommentEndsOnTheOrder() = with(Shop) {
        signIn("+79990001601")
        add("103"); add("103")
        val home = address("Дом", "ул. Ленина, 5", "Центр")
        val cart = openCart()
        val form = cart.checkout("Pizza House")
        form.type(R.id.user_name, "Иван")
        deliverAddress(cart, form, home)
        // The delivery price appears only once the chosen address has been priced.
        until { form.findViewById<View>(R.id.place_delivery_price).visibility == View.VISIBLE }
        assertTrue(form.text(R.id.place_delivery_price).contains("150₽"))
        form.tap(R.id.user_delivery_time)
        var time = ""
        // Runs the delivery-times screen and picks its third row, keeping that row's text to
        // compare with the stored order.
        result(cart, DeliveryTimesActivity::class.java) { times ->
            val list = times.findViewById<RecyclerView>(R.id.delivery_times_list)
            until { list.childCount > 2 }
            time = list.getChildAt(2).text(R.id.delivery_time)
            list.getChildAt(2).performClick()
        }
        // One tap must give the person count of 2 expected below, so the form starts at 1.
        form.tap(R.id.increment_person_count)
        form.tap(R.id.cash_payment)
        form.type(R.id.change_from, "2000")
        form.type(R.id.order_comment, "Домофон 12")
        // Records the request count before the tap, so only calls caused by checkout are examined.
        val before = Backend.server.paths().size
        form.tap(R.id.checkout_button)
        until { dialog()?.message()?.contains("успешно оформлен") == true }
        // Closing the success dialog is what starts the order screen.
        answer()
        val order = shadowOf(cart).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, order.component!!.className)

        val o = lastOrder()
        assertEquals(o.id, order.getStringExtra("order_id"))
        assertEquals(listOf("ул. Ленина, 5", time, 2, "cash", "2000", "Домофон 12", "Иван"),
            listOf(o.address, o.deliveryTime, o.personCount, o.pay, o.changeFrom, o.comment, o.name))
        assertTrue(cart().isEmpty())
        val chain = listOf("/places/schedule", "/cart/validate", "/checkout/checkout")
        // Paths look like "GET /eda/200/...", so this keeps the part after the prefix and drops
        // the query and any trailing slash; the three calls then compare as plain names.
        val calls = Backend.server.paths().drop(before).map { it.substringAfter("/eda/200").substringBefore("?").trimEnd('/') }
        // Filtering keeps the order, so this checks that the three calls happen in this sequence,
        // whatever else is requested between them.
        assertEquals(chain, calls.filter { it in chain })
    }

    @Test
    fun missingFieldsAreNamedAndTheFormScrollsToTheLastOne() = with(Shop) {
        signIn("+79990001602")
        add("103")
        val cart = openCart()
        val form = cart.checkout("Pizza House")
        val scroll = form.findViewById<ScrollView>(R.id.scroll_view)
        val payment = form.findViewById<View>(R.id.payment_method_text)
        // where the payment field is when the button is tapped (the error marks lay the form out again later)
        val target = minOf(payment.top, scroll.getChildAt(0).height - scroll.height)
        val before = Backend.server.paths().size
        form.tap(R.id.checkout_button)
        // Validation sends no request, so one idle is enough.
        idle()
        assertEquals("Введите имя", form.findViewById<TextView>(R.id.user_name).error)
        assertEquals("Заполните адрес доставки", form.findViewById<SelectAddressView>(R.id.user_address).error)
        assertEquals("Выберите способ оплаты", form.findViewById<TextView>(R.id.payment_method_text).error)
        assertEquals("Выберите способ оплаты", ShadowToast.getTextOfLatestToast())
        assertTrue(target > 0)
        assertEquals(target, scroll.scrollY)
        // An invalid form makes no request at all.
        assertEquals(before, Backend.server.paths().size)
    }

    @Test
    fun placeThatConfirmsEveryOrderWithoutACallSaysSoAtLoad() = with(Shop) {
        signIn("+79990001605")
        add("205")
        val form = openCart().checkout("Sushi Master")
        assertEquals("Заведение «Sushi Master» может подтвердить заказ без звонка.", form.text(R.id.place_silent_conf_text))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.place_silent_conf_text).visibility)
    }

    @Test
    fun placeMinimumAndAddressMinimumBlockCheckoutAndTheAddressPricesDelivery() = with(Shop) {
        signIn("+79990001603")
        // 370 is below the place's 500 minimum, so the button is disabled before any address is
        // chosen.
        add("104"); add("106")  // 370 ₽, the place's minimum is 500
        val far = address("Дача", "ул. Садовая, 7", "Луговое")
        val cart = openCart()
        val form = cart.checkout("Pizza House")
        assertFalse(form.findViewById<View>(R.id.checkout_button).isEnabled)
        assertEquals("Минимальная сумма заказа: 500 ₽", form.text(R.id.place_minimal_order))
        deliverAddress(cart, form, far)
        // The far address raises the minimum to 800 and the delivery price to 250, and the button
        // stays disabled.
        until { form.text(R.id.place_minimal_order).contains("адреса") }
        assertEquals("Минимальная сумма заказа для выбранного адреса: 800₽", form.text(R.id.place_minimal_order))
        assertTrue(form.text(R.id.place_delivery_price).contains("250₽"))
        assertFalse(form.findViewById<View>(R.id.checkout_button).isEnabled)
    }

    @Test
    fun phoneChangeReloadsTheFormWithItsBranchesOnce() = with(Shop) {
        signIn("+79990001606")
        add("103")
        val cart = openCart()
        val form = cart.checkout("Pizza House")
        val accounts = shadowOf(AccountManager.get(cart))
        // Registers an authenticator for the app's account type in the shadow account manager
        // before the form's account actions run.
        accounts.addAuthenticator(EdaAccount.TYPE)
        form.tap(R.id.user_phone)
        // Confirms the phone change, after which the old account is removed.
        answer()
        until { AccountManager.get(cart).accounts.isEmpty() }
        // Android's part: the add-account flow ends with the new account signed in
        accounts.addAccount(Account("+79990001607", EdaAccount.TYPE))
        until { form.text(R.id.user_phone) == "+79990001607" }
        // The reloaded form lists two branches of the place as radio options.
        assertEquals(2, form.findViewById<RadioGroup>(R.id.place_addresses).childCount)
    }

    @Test
    fun closedPlaceOffersPreOrderAndSelfPickupTakesTheBranch() = with(Shop) {
        signIn("+79990001604")
        add("303"); add("303")
        val cart = openCart()
        val form = cart.checkout("Burger Lab")
        form.type(R.id.user_name, "Ольга")
        // Choosing self pickup shows the branch address block.
        form.tap(R.id.self_export)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.place_address_layout).visibility)
        form.tap(R.id.card_payment)
        form.tap(R.id.checkout_button)
        // The place is closed, so checkout first asks about a pre-order; answering yes sends the
        // order.
        until { dialog()?.message()?.contains("Заведение сейчас закрыто") == true }
        assertTrue(dialog()!!.message().contains("Откроется завтра в 10:00"))
        answer()
        until { dialog()?.message()?.contains("успешно оформлен") == true }
        val o = lastOrder()
        // A pickup order stores the branch address with a Самовывоз prefix and the self-pickup
        // flag set.
        assertEquals(listOf("Самовывоз: ул. Чехова, 3", true, "card"), listOf(o.address, o.selfExport, o.pay))
    }
}
