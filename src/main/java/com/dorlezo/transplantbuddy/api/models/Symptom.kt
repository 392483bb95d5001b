/*
 * Describes a symptom's score scale, with a label and a value at each end, read by Gson. It is
 * passed between components as a Parcelable whose fields are written and read in the same order.
 */
package com.dorlezo.transplantbuddy.api.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Symptom(
        @SerializedName("id") val id: Int,
        @SerializedName("name") val name: String,
        @SerializedName("min_label") val minLabel: String,
        @SerializedName("min_value") val minValue: Int,
        @SerializedName("max_label") val maxLabel: String,
        @SerializedName("max_value") val maxValue: Int
) : Parcelable {
    /**
     * Each readString is asserted non-null with !!. A parcel not written by writeToParcel, or read
     * out of order, throws instead of producing a null label.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(minLabel)
        parcel.writeInt(minValue)
        parcel.writeString(maxLabel)
        parcel.writeInt(maxValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Symptom> {
        override fun createFromParcel(parcel: Parcel): Symptom {
            return Symptom(parcel)
        }

        override fun newArray(size: Int): Array<Symptom?> {
            return arrayOfNulls(size)
        }
    }
}
