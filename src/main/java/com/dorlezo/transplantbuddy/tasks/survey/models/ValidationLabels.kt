/*
 * Carries the min_value and max_value label strings from JSON via Gson, as read-only fields, and
 * makes them Parcelable.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Because the fields are val, a new instance is needed to change a label. Being a data class, it
 * gives value equality and copy.
 */
data class ValidationLabels(
    @SerializedName("min_value") val minValue: String,
    @SerializedName("max_value") val maxValue: String
) : Parcelable {

    /**
     * minValue is read before maxValue, matching the write order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Swapping these two writes would exchange the labels after a round trip.
        parcel.writeString(minValue)
        parcel.writeString(maxValue)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ValidationLabels> {
        override fun createFromParcel(parcel: Parcel): ValidationLabels =
            ValidationLabels(parcel)

        override fun newArray(size: Int): Array<ValidationLabels?> =
            arrayOfNulls(size)
    }
}
