/*
 * Describes a place as read from JSON, with flat fields plus nested schedule and delivery-info
 * objects. Fields default to empty strings, zero, false or true, so a missing key leaves that
 * default. The class is open for subclasses.
 */
package com.mivario.eda.place.models

import com.google.gson.annotations.SerializedName

open class Place {
    @SerializedName("id")
    val id: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("name_ru")
    val nameRu: String = ""

    @SerializedName("type")
    val type: String = ""

    @SerializedName("image_url")
    val imageUrl: String = ""

    @SerializedName("phone")
    val phone: String = ""

    @SerializedName("rating")
    val rating: String = ""

    /**
     * The four payment and pickup flags default to true, so a place counts as supporting them
     * unless the payload says false.
     */
    @SerializedName("card_pay_support")
    var cardPaySupport = true

    @SerializedName("qr_pay_support")
    var qrPaySupport = true

    @SerializedName("cash_pay_support")
    var cashPaySupport = true

    @SerializedName("self_export")
    var isSelfExport = true

    /**
     * reviewCount and isHidden have private setters, so outside code can only read them.
     */
    @SerializedName("review_count")
    var reviewCount: Int = 0
        private set

    @SerializedName("is_hidden")
    var isHidden: Boolean = false
        private set

    @SerializedName("minimal_order")
    var minimalOrder: Int = 0

    @SerializedName("schedule")
    val schedule = Schedule()

    @SerializedName("delivery_info")
    val deliveryInfo = DeliveryInfo()

    @SerializedName("city")
    val city: String = ""


    /**
     * This is an inner class, so each Schedule holds a reference to its enclosing Place.
     */
    inner class Schedule {
        @SerializedName("duty")
        val duty: String = ""

        @SerializedName("is_open")
        var isOpen: Boolean = false
        @SerializedName("when_open")
        val whenOpen: String = ""
    }

    inner class DeliveryInfo {

        @SerializedName("duty")
        val duty: String = ""

        @SerializedName("price")
        val price: String = ""

        @SerializedName("delivery_comment")
        var deliveryInfo: String = ""

        @SerializedName("delivery_zones")
        var deliveryZones: String = ""
    }
}
