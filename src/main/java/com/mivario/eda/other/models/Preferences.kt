/*
 * Gson-mapped user settings with a push-advertising flag that starts as false.
 */
package com.mivario.eda.other.models

import com.google.gson.annotations.SerializedName

/**
 * Пользовательские настройки
 * */
class Preferences {
    @SerializedName("push_ad_enabled")
    val pushAdsEnabled: Boolean = false
}
