/*
 * Holds a place's details as Gson builds them from JSON, with each property bound to its JSON key
 * by @SerializedName. Every property starts with a default, so a key missing from the JSON keeps
 * that default. Nested JSON objects fill the Schedule, DeliveryInfo and Cuisine inner classes, and
 * sharing stays null when absent.
 */
package com.mivario.eda.place.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.SharingData

class PlaceDetails {
    @SerializedName("id")
    var id: String = ""
    /**
     * This is the only nullable string, so readers must handle a JSON null here.
     */
    @SerializedName("name")
    var name: String? = ""
    /**
     * Declared val, so Kotlin code can read it but not assign it; only deserialization fills it.
     */
    @SerializedName("name_ru")
    val nameRu: String = ""
    @SerializedName("image_url")
    var imageUrl: String = ""
    @SerializedName("phone")
    var phone: String = ""
    /**
     * Rating, review count and minimal order sum are kept as strings, so any arithmetic on them
     * needs parsing first.
     */
    @SerializedName("rating")
    var rating: String = ""
    @SerializedName("review_count")
    var reviewCount: String = ""
    @SerializedName("discounts")
    var discounts: String = ""
    @SerializedName("type")
    val type: String = ""

    @SerializedName("self_export")
    var isSelfExport: Boolean = false

    /**
     * Cash and online payment default to true and card and QR to false, so an absent key reads as
     * supported for the first two only.
     */
    @SerializedName("cash_pay_support")
    var cashPaySupported: Boolean = true

    @SerializedName("online_pay_support")
    var onlinePaymentSupported: Boolean = true

    @SerializedName("card_pay_support")
    var cardPaySupported: Boolean = false

    @SerializedName("qr_pay_support")
    var qrPaySupported: Boolean = false

    @SerializedName("is_hidden")
    var isHidden: Boolean = false

    @SerializedName("is_favorited")
    var isFavorited: Boolean = false

    @SerializedName("selected_cuisine_id")
    var selectedCuisineId: String = ""

    @SerializedName("company_info")
    var companyInfo: String = ""

    @SerializedName("minimal_order")
    var minimalOrderSum: String = ""

    /**
     * Nested objects start as empty instances, so their fields can be read without a null check
     * when the key is absent.
     */
    @SerializedName("delivery_info")
    var deliveryInfo = DeliveryInfo()

    @SerializedName("schedule")
    var schedule = Schedule()

    @SerializedName("cuisines")
    var cuisines = ArrayList<Cuisine>()

    @SerializedName("sharing")
    var sharing: SharingData? = null

    @SerializedName("city")
    val city: String = ""

    inner class Schedule {
        @SerializedName("is_open")
        var isOpen: Boolean = false
        @SerializedName("duty")
        var duty: String = ""
        @SerializedName("when_open")
        var whenOpen: String = ""  // информация о часах работы
        @SerializedName("close_reason")
        var closeReason: String = ""
    }

    inner class DeliveryInfo {
        @SerializedName("duty")
        var duty: String = ""
        @SerializedName("price")
        var price: String = ""
        @SerializedName("delivery_comment")
        var deliveryInfo: String = ""
        @SerializedName("delivery_zones")
        var deliveryZones: String = ""
    }

    inner class Cuisine(
        @SerializedName("id")
        var id: String? = "",
        @SerializedName("name")
        var name: String = ""
    ) {
        /**
         * Returns only the name, so anything that renders a cuisine through toString shows just
         * its name.
         */
        override fun toString(): String {
            return this.name
        }
    }
}
