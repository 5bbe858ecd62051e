/*
 * A delivery time slot with a display label and an optional value. It is read from JSON and is
 * Parcelable, so it can travel in a Bundle or an Intent.
 */
package com.mivario.eda.checkout.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class DeliveryTime(
        @SerializedName("label")
        val label: String,
        @SerializedName("value")
        val value: String?
): Parcelable {

    /**
     * Reads the fields in the order writeToParcel wrote them; a null label becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeliveryTime> {
        override fun createFromParcel(parcel: Parcel): DeliveryTime {
            return DeliveryTime(parcel)
        }

        override fun newArray(size: Int): Array<DeliveryTime?> {
            return arrayOfNulls(size)
        }
    }

}
