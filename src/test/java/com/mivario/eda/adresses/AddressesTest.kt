/*
 * Drives the addresses screens under Robolectric against the stub server, with Shop's helpers
 * signing in and seeding addresses. The cases are removing one address from the checkout picker
 * and picking another back, a removal answered after its row's holder is reused, and adding an
 * address through the web form page. saved() reads what the stub then holds for the signed-in
 * device.
 */
package com.mivario.eda.adresses

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.base.EdaApp
import com.mivario.eda.cart.Shop
import com.mivario.eda.views.SelectAddressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddressesTest {
    /**
     * JUnit runs this after every test, passed or failed.
     */
    @After
    fun settle() = Shop.settle()

    /**
     * The stub's addresses for the user bound to this device's guid, in the order its map yields
     * them.
     */
    private fun saved() = Backend.server.state.userOf(EdaApp.getGuid()).addresses.values.map { it.address }

    @Test
    fun checkoutAddressListRemovesOneAndPicksAnotherBack() = with(Shop) {
        // Each test signs in with its own number, since all tests share the one stub server.
        signIn("+79990001701")
        add("103")
        val home = address("Дом", "ул. Ленина, 5", "Центр")
        address("Работа", "пр. Мира, 1", "Центр")
        val cart = openCart()
        val form = cart.checkout("Pizza House")
        form.tap(R.id.user_address)
        result(cart, AddressesActivity::class.java) { screen ->
            val list = screen.findViewById<RecyclerView>(R.id.addresses_list)
            until { list.childCount == 2 }
            list.row("Работа, Центр")!!.tap(R.id.address_menu)
            answer()
            until { list.childCount == 1 }
            assertEquals(listOf("ул. Ленина, 5"), saved())
            list.row("Дом, Центр")!!.performClick()
        }
        // The picked address goes back to the checkout form, and the price request then carries
        // its id.
        assertEquals(home.id, form.findViewById<SelectAddressView>(R.id.user_address).address!!.id)
        until { Backend.server.paths().any { it.contains("/checkout/resolve_prices") && it.contains("address_id=" + home.id) } }
    }

    @Test
    fun removalAnsweredAfterItsRowScrolledAwayDropsThatAddress() = with(Shop) {
        signIn("+79990001703")
        // Twelve rows, so a large scroll can carry row 0 off screen.
        repeat(12) { address("Адрес $it", "ул. Новая, $it", "Центр") }
        val screen = Robolectric.buildActivity(AddressesActivity::class.java, Intent()).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.addresses_list)
        until { list.row("Адрес 0, Центр") != null }
        list.row("Адрес 0, Центр")!!.tap(R.id.address_menu)
        // the server answers only once the row has scrolled away and its holder is reused
        synchronized(Backend.server.state) { answer(); list.scrollBy(0, 100_000) }
        // Twelve minus the removed one gives 11, and addresses 1 to 11 remaining shows the removal
        // hit address 0, not the row now in its reused holder.
        until { list.adapter!!.itemCount == 11 }
        assertEquals((1..11).map { "ул. Новая, $it" }, saved())
        list.scrollToPosition(0)
        until { list.row("Адрес 1, Центр") != null }
        assertNull(list.row("Адрес 0, Центр"))
    }

    @Test
    fun addressFormPageAddsAnAddressAndReturnsIt() = with(Shop) {
        signIn("+79990001702")
        address("Дом", "ул. Ленина, 5", "Центр")
        val screen = Robolectric.buildActivity(AddressesActivity::class.java, Intent()).setup().get()
        until { screen.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        screen.findViewById<View>(R.id.add_new_address).performClick()
        idle()
        val page = screen.supportFragmentManager.findFragmentById(R.id.content_frame) as AddAddressFragment
        // The form page is loaded from the API address TestEdaApp stores, plus
        // /user_addresses/addressForm.
        assertEquals(Backend.url + "/eda/200/user_addresses/addressForm",
            shadowOf(page.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // the page's part: it posts the form, then calls the bridge on the WebView's thread
        val json = JsonParser.parseString(post("/user_addresses/add", "name" to "Дача", "city" to "ys",
            "subcity" to "Луговое", "address" to "ул. Садовая, 7", "additional" to "")).asJsonObject["response"].toString()
        // Calling from a separate thread and joining mirrors a bridge call that does not arrive on
        // the main thread; the screen then finishes with RESULT_OK.
        Thread { page.onAddressAdded(json) }.apply { start(); join() }
        until { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val added = shadowOf(screen).resultIntent.getParcelableExtra<UserAddress>(AddressesFragment.USER_ADDRESS)!!
        assertEquals("ул. Садовая, 7", added.address)
        assertTrue(saved().contains("ул. Садовая, 7"))
    }
}
