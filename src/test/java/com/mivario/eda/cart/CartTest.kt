/*
 * Drives the app under Robolectric against the stub backend to check the cart screen, and keeps in
 * Shop the steps that the cart, checkout, address and payment tests share. Shop seeds the stub
 * with HTTP form posts that carry this app's guid cookie. It opens each screen by building a real
 * activity from the intent the previous screen recorded. It also advances the main looper in small
 * steps while polling, so asynchronous loads and layout finish before the assertions run. Both
 * tests seed the cart first, open it from the home toolbar, act on rows found by their visible
 * text, and compare the screen with the stub's own cart.
 */
package com.mivario.eda.cart

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.adresses.AddressesActivity
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cart.controllers.CartController
import com.mivario.eda.checkout.CheckoutOrderFragment
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Set-up and look-up for the cart, checkout, address and payment tests (shared by those packages). */
object Shop {
    /** Runs the main looper with frames (layout passes) until [done] holds. */
    fun until(done: () -> Boolean) = Backend.waitUntil {
        // Each poll advances the paused main looper by 20 ms so that posted work and layout frames
        // run; without this, a wait on a view would never see layout or a finished load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done()
    }

    /**
     * Runs only the work already due on the main looper and does not move the clock, which is
     * enough after a click whose effects are posted at once.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits out a cart load the last screen started: the controller outlives this test's app and would stay busy. */
    fun settle() = Backend.waitUntil { !CartController.isWorking }

    /** Posts a form to the stub API in this app's session, as a page or an earlier screen would. */
    fun post(path: String, vararg form: Pair<String, String>): String {
        // The request goes straight to the stub over HTTP rather than through the app's client, so
        // it is tied to the app's session only by the guid cookie below.
        val c = URL(Backend.url + "/eda/200" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The guid cookie makes the stub record the post under the same session the app uses.
        c.setRequestProperty("Cookie", "guid=${EdaApp.getGuid()}; hc=ys")
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Values are URL-encoded but keys are written as given, so bracketed keys such as
        // modifiers[0][id] reach the stub unchanged; the pairs are joined with & in the order
        // passed.
        c.outputStream.use { o -> o.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        // HttpURLConnection throws when reading the input stream of an error status, so a rejected
        // post fails the test here.
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Extra pairs follow dish_id in the form, which is how a test passes a chosen modifier.
     */
    fun add(dishId: String, vararg mods: Pair<String, String>) = post("/cart/add/", "dish_id" to dishId, *mods)

    fun signIn(phone: String) {
        // Both steps are needed: the device account is what the app sees as signed in, and the
        // stub's signIn links this guid to the phone for its own replies.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account(phone, EdaAccount.TYPE), null, null)
        Backend.server.signIn(EdaApp.getGuid(), phone)
    }

    /** Saves an address for the signed-in user as the address form page does. */
    fun address(name: String, address: String, subcity: String): UserAddress = Gson().fromJson(
        JsonParser.parseString(post("/user_addresses/add", "name" to name, "city" to "ys", "subcity" to subcity,
            "address" to address, "additional" to "")).asJsonObject["response"], UserAddress::class.java)

    /**
     * Returns the dish ids in the stub's cart for this session, so a test can check what the
     * screen's actions changed on the server.
     */
    fun cart(): List<String> = Backend.server.cartOf(EdaApp.getGuid()).map { it.dishId }

    /** The row of a list that shows [text]. */
    fun RecyclerView.row(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.has(text) }
    /**
     * Matches a TextView by exact text, or a group with any visible matching descendant; gone or
     * invisible children are skipped, but the starting view is checked whatever its visibility.
     */
    fun View.has(text: String): Boolean = this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).visibility == View.VISIBLE && getChildAt(it).has(text) }
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun View.tap(id: Int) = findViewById<View>(id).performClick()

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog
    /**
     * With no message view this yields the string "null", so a caller's contains check fails
     * instead of throwing.
     */
    fun Dialog.message() = findViewById<TextView>(android.R.id.message)?.text.toString()
    /**
     * Throws if no AlertDialog is showing; the idle lets the button's posted effects run before
     * the next step.
     */
    fun answer() { dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /** Opens the cart with the home page's toolbar button, once the button shows [badge]. */
    fun openCart(badge: String? = null): CartActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var page: BaseFragment? = null
        // Reads page again on each call, so it always uses the page found by the latest poll.
        val button = { page!!.toolbar!!.menu.findItem(R.id.cart).actionView!! }
        until {
            // The home page is a child fragment of the fragment tagged main, so each poll looks it
            // up through both fragment managers until its view exists.
            page = main.supportFragmentManager.findFragmentByTag("main")?.childFragmentManager
                ?.findFragmentById(R.id.content_frame) as? MainPageFragment
            // Waiting for the badge ensures the toolbar shows the cart the test seeded before the
            // button is pressed; with badge null, only the page view is awaited.
            page?.view != null && (badge == null || button().text(R.id.cart_sum) == badge)
        }
        button().performClick()
        // The click only records the intent; the cart activity is built from it by hand below.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CartActivity::class.java.name, intent.component!!.className)
        val cart = Robolectric.buildActivity(CartActivity::class.java, intent).setup().get()
        // Flipper child 1 is treated as the loaded state, as in the other waits of these tests.
        until { cart.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild == 1 }
        return cart
    }

    fun Activity.places() = findViewById<RecyclerView>(R.id.places_cart_list)

    /** The cart's checkout button for [place]; returns the loaded form. */
    fun CartActivity.checkout(place: String): View {
        // Throws if the place row is not laid out.
        places().row(place)!!.findViewById<View>(R.id.checkout).performClick()
        var form: View? = null
        until {
            // The form is the CheckoutOrderFragment in the cart activity's content frame, and it
            // counts as loaded once its own flipper shows child 1.
            form = (supportFragmentManager.findFragmentById(R.id.content_frame) as? CheckoutOrderFragment)?.view
            form?.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild == 1
        }
        return form!!
    }

    /** Runs the activity [from] started for a result through [screen] and hands its result back. */
    fun <T : Activity> result(from: Activity, type: Class<T>, screen: (T) -> Unit) {
        // Must run right after the action that started the screen, because it takes the next
        // recorded start-for-result.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        val to = Robolectric.buildActivity(type, started.intent).setup().get()
        screen(to)
        // The screen has to finish itself; its result code and intent are then fed back to from as
        // the system would deliver them.
        until { to.isFinishing }
        shadowOf(from).receiveResult(started.intent, shadowOf(to).resultCode, shadowOf(to).resultIntent)
        idle()
    }

    /** The checkout's address field, answered as the address list answers a pick. */
    fun deliverAddress(cart: Activity, form: View, a: UserAddress) {
        form.tap(R.id.user_address)
        // No address list is built: the pick is answered with RESULT_OK and the address under the
        // user_address extra.
        val started = shadowOf(cart).nextStartedActivityForResult
        assertEquals(AddressesActivity::class.java.name, started.intent.component!!.className)
        shadowOf(cart).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("user_address", a))
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class CartTest {
    @After
    fun settle() = Shop.settle()

    /**
     * The place row is also found by the dish name, because has() searches the visible text of the
     * nested dish list.
     */
    private fun CartActivity.dish(name: String): View = with(Shop) {
        places().row(name)!!.findViewById<RecyclerView>(R.id.dish_list).row(name)!!
    }

    @Test
    fun cartFromToolbarWithPlusMinusClearPlaceAndClearAll() = with(Shop) {
        // Two Четыре сыра and one Тирамису go to Pizza House and one item goes to Burger Lab; the
        // 1500 badge splits into 1350 for Pizza House and 150 for Burger Lab.
        add("103"); add("103"); add("105"); add("303")
        val cart = openCart(badge = "1500 ₽")
        assertEquals(2, cart.places().adapter!!.itemCount)
        assertEquals("Сумма заказа: 1350 ₽", cart.places().row("Pizza House")!!.text(R.id.total_sum))

        cart.dish("Четыре сыра").tap(R.id.dish_add_button)
        // Waits for the server round trip; the count goes from 2 to 3 and the place total from
        // 1350 to 1910, so one Четыре сыра costs 560 and two Тирамису-free portions made 1120,
        // leaving 230 for Тирамису.
        until { cart.dish("Четыре сыра").text(R.id.dish_count) == "3" }
        assertEquals("Сумма заказа: 1910 ₽", cart.places().row("Pizza House")!!.text(R.id.total_sum))

        // 1 -> 0: the line leaves at once and the place total follows
        cart.dish("Тирамису").tap(R.id.dish_remove_button)
        until { cart.places().row("Pizza House")!!.findViewById<RecyclerView>(R.id.dish_list).row("Тирамису") == null }
        // 1910 minus the 230 Тирамису leaves 1680, which is three Четыре сыра at 560 each.
        assertEquals("Сумма заказа: 1680 ₽", cart.places().row("Pizza House")!!.text(R.id.total_sum))
        // Dish 103 appears only once although it was added twice, so the stub keeps one entry per
        // cart line.
        assertEquals(listOf("103", "303"), cart())

        // Burger Lab's row may not be laid out yet, and row() only sees attached children.
        cart.places().scrollToPosition(1)
        until { cart.places().row("Burger Lab") != null }
        cart.places().row("Burger Lab")!!.tap(R.id.remove)
        // Confirms the removal dialog; the place stays until the positive button is pressed.
        answer()
        until { cart.places().adapter!!.itemCount == 1 }
        assertEquals(listOf("103"), cart())

        // Clear-all goes through the toolbar menu item and its own confirmation dialog.
        cart.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.clear_cart, 0)
        answer()
        until { cart.findViewById<ViewFlipper>(R.id.flipper).displayedChild == CartFragment.EMPTY_CART_LAYOUT }
        assertTrue(cart().isEmpty())
    }

    @Test
    fun lineWithModifierAndDiscountShowsOldPriceItsSumAndThePlaceTotal() = with(Shop) {
        // Пепперони 520 (416 with its discount), size 40 cm +220
        repeat(2) { add("102", "modifiers[0][parent_id]" to "102-size", "modifiers[0][id]" to "102-size-40") }
        add("104")
        val cart = openCart()
        val line = cart.dish("Пепперони")
        assertEquals(listOf("Размер: 40 см", "740 ₽", "636 ₽", "1272 ₽"),
            listOf(R.id.dish_modifiers, R.id.dish_old_price, R.id.dish_price, R.id.dish_sum).map { line.text(it) })
        // 1522 − 1272 leaves 250 for dish 104 in the same place.
        assertEquals("Сумма заказа: 1522 ₽", cart.places().row("Pizza House")!!.text(R.id.total_sum))
    }
}
