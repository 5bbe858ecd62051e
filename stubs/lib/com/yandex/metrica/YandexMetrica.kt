// Stands in for the AppMetrica analytics service (com.yandex.android:mobmetricalib,
// YandexMetrica). Sends nothing anywhere: the reported events and errors are kept in memory, in
// the order they came, so a test can see that an event arrived.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import java.util.Collections

object YandexMetrica {

    class Event(val name: String, val attributes: Map<String, Any?>)

    class Error(val message: String, val error: Throwable?)

    /** The config of the last activate call; null before it. */
    @Volatile
    var config: YandexMetricaConfig? = null
        private set

    val events: MutableList<Event> = Collections.synchronizedList(ArrayList())

    val errors: MutableList<Error> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any?>?) {
        events.add(Event(eventName, attributes.orEmpty()))
    }

    @JvmStatic
    fun reportError(message: String, error: Throwable?) {
        errors.add(Error(message, error))
    }
}
