/*
 * Element of CheckoutPrepare.selfExportBranches, holding a branch id and address.
 */
package com.mivario.eda.checkout.models

import com.google.gson.annotations.SerializedName

class ExportBranch(
    @SerializedName("id")
    var id: Int = 0,
    @SerializedName("address")
    var address: String = "",
)
