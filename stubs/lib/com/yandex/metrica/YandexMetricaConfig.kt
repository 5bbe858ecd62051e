// Stands in for the AppMetrica analytics service (com.yandex.android:mobmetricalib,
// YandexMetricaConfig). The real library refuses the placeholder API key the app starts with and
// would report to its vendor; this plain stand-in keeps the key and nothing else.
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String) {

    class Builder internal constructor(private val apiKey: String) {
        fun build(): YandexMetricaConfig = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String): Builder = Builder(apiKey)
    }
}
