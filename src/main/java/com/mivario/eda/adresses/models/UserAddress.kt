/*
 * Models one saved address that is filled from JSON by field name and passed between Android
 * components as a Parcelable. Every field defaults to an empty string, and reading from a parcel
 * turns a null string back into an empty one, so callers such as the adapter can test isNotEmpty
 * without null checks.
 */
package com.mivario.eda.adresses.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class UserAddress() : Parcelable {
    @SerializedName("additional")
    var additional: String = ""

    @SerializedName("address")
    var address: String = ""

    @SerializedName("city")
    var city: String = ""

    @SerializedName("subcity")
    var subcity: String = ""

    @SerializedName("id")
    var id: String = ""

    @SerializedName("name")
    var name: String = ""

    /**
     * Reads in the order additional, address, city, id, name, subcity, matching writeToParcel
     * rather than the declaration order; changing one without the other swaps field values.
     */
    constructor(parcel: Parcel) : this() {
        additional = parcel.readString() ?: ""
        address = parcel.readString() ?: ""
        city = parcel.readString() ?: ""
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        subcity = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(additional)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(subcity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserAddress> {
        override fun createFromParcel(parcel: Parcel): UserAddress {
            return UserAddress(parcel)
        }

        override fun newArray(size: Int): Array<UserAddress?> {
            return arrayOfNulls(size)
        }
    }
}
