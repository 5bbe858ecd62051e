/*
 * Opens announcements by id through their intent action under Robolectric against the stub and
 * checks what each shows and what its button does. The buttons open the discounts page, list
 * places of cuisine 1, start a place's details and finish, or just finish. When the button's
 * intent has no handler, the announcement stays open.
 */
package com.mivario.eda.announcements

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.mivario.eda.Backend
import com.mivario.eda.R
import com.mivario.eda.discounts.DiscountsFragment
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesListFragment
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnnounceTest {

    /** Opens the announcement as its action does, waits for its content and taps its button. */
    private fun open(id: String, title: String, content: String, button: String): AnnounceActivity {
        val intent = Intent("AnnouncementHandlerAction").putExtra("push_announcement_id", id)
        // Resolving the action first checks that the manifest routes it to AnnounceActivity.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        assertEquals(AnnounceActivity::class.java.name, info.activityInfo.name)
        val activity = Robolectric.buildActivity(AnnounceActivity::class.java, intent).setup().get()
        // The toolbar gets the announcement's title once the stub's reply has been applied, so the
        // request and content checks come after.
        Backend.waitUntil { activity.findViewById<Toolbar>(R.id.toolbar).title == title }
        assertTrue(Backend.server.paths().contains("GET /eda/200/push_announcements/get?id=$id"))
        // The content is loaded with loadDataWithBaseURL, so the check reads that call's data.
        val page = shadowOf(activity.findViewById<WebView>(R.id.announce_content)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains(content))
        val b = activity.findViewById<Button>(R.id.announce_button)
        assertEquals(button, b.text.toString())
        b.performClick()
        // Idles once so whatever the click posted runs before the caller checks.
        Backend.waitUntil { true }
        return activity
    }

    private fun AnnounceActivity.page() = supportFragmentManager.findFragmentById(R.id.content_frame)

    @Test
    fun announcementShowsItsContentAndItsButtonDoesItsAction() {
        YandexMetrica.events.clear()
        val discounts = open("1", "Скидки недели", "Пицца, роллы и блины дешевле.", "К скидкам")
        Backend.waitUntil { discounts.page() is DiscountsFragment }
        val events = YandexMetrica.events.filter { it.name == "Анонс" }.map { it.attributes }
        // Events named Анонс are keyed by the announcement id: a view on open, then the button
        // press.
        assertEquals(listOf(mapOf("1" to "Просмотр"), mapOf("1" to "Нажатие кнопки")), events)

        val category = open("2", "Время пиццы", "Выберите пиццу на вечер.", "Смотреть")
        Backend.waitUntil { category.page() is PlacesListFragment }
        Backend.waitUntil { Backend.server.paths().any { it.contains("/places/list_by_cuisine") && it.contains("cuisine_id=1") } }

        val place = open("3", "Pizza House", "Pizza House теперь с нами.", "Открыть")
        // The place button starts PlaceHandlerAction for place 1, which resolves to
        // PlaceDetailsActivity, and finishes the announcement.
        val started = shadowOf(place).nextStartedActivity
        assertEquals("PlaceHandlerAction", started.action)
        assertEquals("1", started.getStringExtra("place_id"))
        val target = place.packageManager.resolveActivity(started, 0)!!.activityInfo.name
        assertEquals(PlaceDetailsActivity::class.java.name, target)
        assertTrue(place.isFinishing)

        val close = open("4", "Обновление", "Спасибо, что вы с нами.", "Понятно")
        assertTrue(close.isFinishing)
    }

    @Test
    fun announcementWhoseActionNothingHandlesStaysOpen() {
        // as Android does, an intent that no activity handles is refused
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Neither announcement finishes after its button is tapped.
        assertFalse(open("5", "Режим работы", "31 декабря доставка до 18:00.", "Хорошо").isFinishing)
        assertFalse(open("6", "Новая версия", "Вышла новая версия.", "Обновить").isFinishing)
    }
}
