/*
 * Feeds NotificationPushService the calls that Firebase makes and checks what each one does. A new
 * token reaches the server. An Endpoint data message moves BaseController.BASE_URL,
 * EdaApp.AUTH_URL and the saved API address to another host. Each click_action posts a
 * notification whose tap starts the matching screen with its id extra. tap reads the posted
 * notification from the shadow NotificationManager, sends its PendingIntent and resolves the
 * started intent to an activity class name. The steps run in order inside one test, after the
 * endpoint has been switched.
 */
package com.mivario.eda.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.RemoteMessage
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.announcements.AnnounceActivity
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.EdaApp
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.DishDiscountsActivity
import com.mivario.eda.orders.OrderActivity
import com.mivario.eda.place.PlaceDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A message as Firebase hands it to the service: notification fields under gcm.n.*, data as plain keys. */
    private fun message(vararg fields: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("from", "sender"); fields.forEach { (k, v) -> putString(k, v) } })

    /**
     * Builds a notification message with gcm.n.e set to "1", a title, a body and click_action,
     * plus one data key that carries the id.
     */
    private fun notification(action: String, key: String, id: String) = message(
        "gcm.n.e" to "1", "gcm.n.title" to "Еда", "gcm.n.body" to "Откройте", "gcm.n.click_action" to action, key to id)

    /** Taps the posted notification and returns the screen it starts and that screen's intent. */
    private fun tap(id: Int): Pair<String, Intent> {
        // The id passed in matches the message's own id, as with place 1, dish 101 and order 901
        // below.
        val posted = shadowOf(manager).getNotification(id)
        posted.contentIntent.send()
        val started = shadowOf(app).nextStartedActivity
        // Resolving through the package manager gives the activity's class name even when the
        // intent names only an action.
        return app.packageManager.resolveActivity(started, 0)!!.activityInfo.name to started
    }

    @Test
    fun tokenEndpointAndNotificationsAreHandledAsFirebaseDeliversThem() {
        val service = Robolectric.setupService(NotificationPushService::class.java)

        service.onNewToken("push-token-1")
        Backend.waitUntil { Backend.server.lastPushToken() == "push-token-1" }

        // Same port as the Backend, so requests still reach the test server under the new base.
        val other = "http://localhost:${Backend.server.port()}"
        service.onMessageReceived(message("type" to "Endpoint", "base_endpoint" to other))
        assertEquals("$other/eda/200", BaseController.BASE_URL)
        assertEquals("$other/users", EdaApp.AUTH_URL)
        assertEquals("$other/eda/200", PreferenceManager.getDefaultSharedPreferences(app).getString(EdaApp.API_ADDRESS, null))

        service.onMessageReceived(notification("PlaceHandlerAction", "place_id", "1"))
        val (placeScreen, placeIntent) = tap(1)
        assertEquals(PlaceDetailsActivity::class.java.name, placeScreen)
        assertEquals("1", placeIntent.getStringExtra("place_id"))
        // Starting the tapped screen with its intent makes it request place 1.
        Robolectric.buildActivity(PlaceDetailsActivity::class.java, placeIntent).setup()
        Backend.waitUntil { Backend.server.paths().any { it.startsWith("GET /eda/200/places/get") && it.contains("id=1") } }

        service.onMessageReceived(notification("DishHandlerAction", "dish_id", "101"))
        val (dishScreen, dishIntent) = tap(101)
        assertEquals(DishDetailsActivity::class.java.name to "101", dishScreen to dishIntent.getStringExtra("dish_id"))

        // Collects order_id from each local "change_status" broadcast.
        val statusChanges = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { statusChanges.add(intent.getStringExtra("order_id")) }
        }, IntentFilter("change_status"))
        service.onMessageReceived(notification("OrderHandlerAction", "order_id", "901"))
        Backend.waitUntil { statusChanges.isNotEmpty() }
        // Besides posting, an order message broadcasts the status change exactly once, with "901".
        assertEquals(listOf("901"), statusChanges)
        val (orderScreen, orderIntent) = tap(901)
        assertEquals(OrderActivity::class.java.name to "901", orderScreen to orderIntent.getStringExtra("order_id"))

        // Clearing first leaves only the discounts notification, so its id is read back rather
        // than assumed, since its data key holds a city and not a number.
        manager.cancelAll()
        service.onMessageReceived(notification("DishDiscountsHandlerAction", "city", "ys"))
        val (discountsScreen, _) = tap(manager.activeNotifications.single().id)
        assertEquals(DishDiscountsActivity::class.java.name, discountsScreen)

        service.onMessageReceived(notification("AnnouncementHandlerAction", "push_announcement_id", "4"))
        val (announceScreen, announceIntent) = tap(4)
        assertEquals(AnnounceActivity::class.java.name, announceScreen)
        val announce = Robolectric.buildActivity(AnnounceActivity::class.java, announceIntent).setup().get()
        // The announce screen loads announcement 4 and shows its title, "Обновление", in the
        // toolbar.
        Backend.waitUntil { announce.findViewById<Toolbar>(R.id.toolbar).title == "Обновление" }
        assertTrue(Backend.server.paths().contains("GET /eda/200/push_announcements/get?id=4"))
    }
}
