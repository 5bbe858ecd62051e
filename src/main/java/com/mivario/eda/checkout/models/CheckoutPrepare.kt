/*
 * Holds the data for preparing checkout, read from JSON: the place, the pickup branches, the
 * supported payment and confirmation options, the total sum and the delivery time slots. Keys
 * missing from the reply keep their initial values: a null place, false flags, a zero sum, an
 * empty string and empty lists.
 */
package com.mivario.eda.checkout.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.place.models.Place

class CheckoutPrepare {
    @SerializedName("place")
    var place: Place? = null

    @SerializedName("self_export_branches")
    var selfExportBranches = arrayListOf<ExportBranch>()

    @SerializedName("silent_confirmation")
    var isShowPlaceSilentConf: Boolean = false

    @SerializedName("silent_confirmation_only_paid")
    var isShowPlaceSilentConfOnlyPaid: Boolean = false

    @SerializedName("card_pay_support")
    var isSupportCardPayment: Boolean = false //Оплата банковской картой

    @SerializedName("cash_pay_support")
    var isSupportCashPayment: Boolean = false //Оплата наличными

    @SerializedName("qr_pay_support")
    var isSupportQrPayment: Boolean = false //Оплата по QR-коду

    @SerializedName("silent_confirmation_support")
    var isSupportConfirmWithoutCall: Boolean = false

    @SerializedName("discount_card_support")
    var isSupportDiscountCard: Boolean = false

    @SerializedName("online_pay_support")
    var isSupportOnlinePayment: Boolean = false

    @SerializedName("persons_count_support")
    var isPersonsCountSupport: Boolean = false

    @SerializedName("total_sum")
    var totalSum: Int = 0

    @SerializedName("discount_card")
    var discountCard: String = ""

    @SerializedName("self_export")
    var isSelfExport: Boolean = false

    /**
     * This is a val, so callers cannot swap in another list; they can only change its contents.
     * Gson still fills it when parsing.
     */
    @SerializedName("delivery_timespans")
    val deliveryTimes = arrayListOf<DeliveryTime>()
}
