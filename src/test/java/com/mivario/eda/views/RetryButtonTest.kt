/*
 * One test of the retry button on the main page. It starts with a base endpoint on which nothing
 * listens, so the first load fails and the flipper shows child 2. After a click on retry, the
 * recorded requests must include "GET /eda-urls" and "GET /android/", and the page must reach
 * child 1. `BASE_URL`, `AUTH_URL` and the stored API address must all then point at `Backend.url`.
 */
package com.mivario.eda.views

import android.widget.Button
import android.widget.ViewFlipper
import androidx.preference.PreferenceManager
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.place.page
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.EdaApp
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.utils.AntiBan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
class RetryButtonTest {
    @Test
    fun retryTakesAFreshAddressFromTheGatewayAndLoadsFromIt() {
        // `ServerSocket(0)` binds a free port and `use` closes it at once, leaving a loopback
        // address that was free a moment ago and now has no listener.
        val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        AntiBan.setNewBaseEndpoint(dead, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.waitUntil { activity.page("main") is MainPageFragment }
        val page = activity.page("main")!!.requireView()
        Backend.waitUntil { page.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 2 }

        page.findViewById<Button>(R.id.retry_button).performClick()
        Backend.waitUntil(20_000) { page.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        assertTrue(Backend.server.paths().containsAll(listOf("GET /eda-urls", "GET /android/")))
        assertEquals(Backend.url + "/eda/200", BaseController.BASE_URL)
        assertEquals(Backend.url + "/users", EdaApp.AUTH_URL)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals(Backend.url + "/eda/200", prefs.getString(EdaApp.API_ADDRESS, null))
    }
}
