/*
 * Robolectric test of the Other tab, built on the `Others` helpers, which other test files share.
 * The helpers sign in by adding an Android account and linking the app guid on the stub server.
 * They switch `MainActivity` to the Other tab, find the fragment in its content frame and poll the
 * main looper until the menu list has laid out rows, then read row titles and click rows by title.
 * The test checks the menu both signed out and signed in, opens each section and returns with
 * back, and checks that settings start a separate activity.
 */
package com.mivario.eda.other

import android.accounts.Account
import android.accounts.AccountManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.auth.models.EdaAccount
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.EdaApp
import com.mivario.eda.discounts.DiscountsFragment
import com.mivario.eda.main.MainActivity
import com.mivario.eda.place.PlacesListByRatingFragment
import com.mivario.eda.reviews.orders.MyOrderReviewsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The Other tab reached as a user does, and the signed-in state (shared with auth/AuthTest). */
object Others {
    /**
     * Names of the app-type accounts on the device, which are the signed-in phones.
     */
    val accounts get() = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(EdaAccount.TYPE).map { it.name }

    /**
     * Each check first runs 20 ms of queued main-thread work so posted UI updates land, then asks
     * `done`.
     */
    fun until(done: () -> Boolean) = Backend.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** Signed in as AuthActivity leaves it: the Android account and the guid linked on the server. */
    fun signIn(phone: String) {
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account(phone, EdaAccount.TYPE), null, null)
        // Both steps are needed: the account for the app, and the guid link so server requests
        // belong to the phone.
        Backend.server.signIn(EdaApp.getGuid(), phone)
    }

    /** MainActivity switched to its fifth tab. */
    fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        it.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_others
    }

    /**
     * Null until the "others" fragment and its child page have been attached.
     */
    fun page(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag("others")?.childFragmentManager?.findFragmentById(R.id.content_frame)

    /** The menu list once it shows its rows. */
    fun menu(main: MainActivity): RecyclerView {
        var list: RecyclerView? = null
        // More than two laid-out children means the header and some section rows are present.
        until { list = (page(main) as? SectionsMenuFragment)?.view?.findViewById(R.id.sections_list); (list?.childCount ?: 0) > 2 }
        return list!!
    }

    fun RecyclerView.titles() = (0 until childCount).map {
        // Child 0 is the profile header, whose title is the phone text; every other row uses its
        // section name. Only laid-out children count.
        getChildAt(it).findViewById<TextView>(if (it == 0) R.id.person_phone else R.id.section_name).text.toString()
    }
    fun RecyclerView.row(title: String): View = getChildAt(titles().indexOf(title))

    /**
     * Reads the most recent dialog's message text; `!!` throws if that dialog has no message view.
     */
    fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun answer() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

@RunWith(RobolectricTestRunner::class)
class OtherMenuTest {

    @Test
    fun otherTabMenuShowsTheProfileRowAndOpensEachSection() = with(Others) {
        // Sections shown whether or not the user is signed in.
        val rows = listOf("Рейтинг заведений", "Скидки и акции", "Настройки", "О приложении")
        // Signed out, the header reads as a sign-in row and there is no reviews row.
        assertEquals(listOf("Авторизация") + rows, menu(open().get()).titles())

        signIn("+79990002901")
        val main = open().get()
        val list = menu(main)
        // Signed in, the header shows the phone and a reviews row appears before the shared
        // sections.
        assertEquals(listOf("+79990002901", "Мои отзывы") + rows, list.titles())
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.login_btn).visibility)

        for ((title, screen) in listOf("Мои отзывы" to MyOrderReviewsFragment::class.java,
                "Рейтинг заведений" to PlacesListByRatingFragment::class.java,
                "Скидки и акции" to DiscountsFragment::class.java, "О приложении" to AboutFragment::class.java)) {
            menu(main).row(title).performClick()
            // Each section must both be the expected fragment class and carry a toolbar title
            // equal to the row text.
            until { screen.isInstance(page(main)) && (page(main) as BaseFragment).toolbar?.title == title }
            if (screen == AboutFragment::class.java)
                assertTrue(page(main)!!.requireView().findViewById<TextView>(R.id.app_version).text.startsWith("Еда\nВерсия "))
            // Back leaves the section, so the next loop pass finds the menu again.
            main.onBackPressed()
        }
        menu(main).row("Настройки").performClick()
        // Settings opens its own activity rather than a page inside the tab.
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
