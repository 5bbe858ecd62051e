/*
 * Order, Details and PaymentInfo are Gson models of the orders list. Each field starts with an
 * initial value in the class, so a key missing from the reply keeps that value; the nullable
 * fields stay null when absent, the others keep their empty or zero start.
 */
package com.mivario.eda.orders.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.place.models.Place

/**
 * An order as the list shows it; OrderDetails adds what the order screen needs.
 */
open class Order {
    @SerializedName("id")
    val id: String = ""

    /**
     * A reply without status reads as OrderStatus.New.
     */
    @SerializedName("status")
    val status: OrderStatus = OrderStatus.New

    /**
     * A missing place key leaves the empty Place created with the order.
     */
    @SerializedName("place")
    val place = Place()

    @SerializedName("create_date")
    val createDate: String = ""

    @SerializedName("delivery_time")
    val deliveryTime: String? = null

    @SerializedName("self_export")
    val isSelfExport: Boolean = false

    @SerializedName("total_sum")
    val totalSum: Int = 0

    @SerializedName("delivery_price")
    val deliveryPrice: Int = 0

    @SerializedName("details")
    val details = Details()

    /**
     * isRated, isCanBeReviewed and isCanBeDone are server flags that read as false when absent.
     */
    @SerializedName("is_rated")
    val isRated: Boolean = false

    @SerializedName("can_be_reviewed")
    val isCanBeReviewed: Boolean = false

    @SerializedName("can_be_done")
    val isCanBeDone: Boolean = false

    /**
     * Null for orders without online payment.
     */
    @SerializedName("payment_info")
    val paymentInfo: PaymentInfo? = null

    /**
     * The list sends only the address; the other fields come with the order details.
     */
    class Details {
        @SerializedName("address")
        val address: String = ""

        @SerializedName("phone")
        val phone: String = ""

        @SerializedName("name")
        val name: String = ""

        @SerializedName("silent_confirmation")
        val silentConfirmation: Boolean = false

        @SerializedName("person_count")
        val personCount: Int = 0

        /**
         * comment, discountCard and cancellationReason stay null when absent, unlike the string
         * fields above, which start empty.
         */
        @SerializedName("comment")
        val comment: String? = null

        @SerializedName("discount_card")
        val discountCard: String? = null

        @SerializedName("cancellation_reason")
        val cancellationReason: String? = null
    }

    class PaymentInfo {
        /**
         * Null when the reply has no payment status or its value matches no OrderPaymentStatus
         * constant.
         */
        @SerializedName("payment_status")
        val paymentStatus: OrderPaymentStatus? = null

        @SerializedName("payment_link")
        val paymentLink: String? = null

        /**
         * RFC 3339 time with an offset, e.g. "2025-06-01T12:30:00+03:00".
         */
        @SerializedName("valid_until_time")
        val validUntilTime: String? = null
    }
}
