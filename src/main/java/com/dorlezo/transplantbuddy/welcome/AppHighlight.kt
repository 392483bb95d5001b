/*
 * One welcome page's image resource and text, made Parcelable so it can travel in fragment
 * argument and state bundles.
 */
package com.dorlezo.transplantbuddy.welcome

import android.os.Parcel
import android.os.Parcelable

data class AppHighlight(
    val imageResource: Int,
    val description: String
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them; a null string throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(imageResource)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable runtime finds it as the static field.
     */
    companion object CREATOR : Parcelable.Creator<AppHighlight> {
        override fun createFromParcel(parcel: Parcel): AppHighlight {
            return AppHighlight(parcel)
        }

        override fun newArray(size: Int): Array<AppHighlight?> {
            return arrayOfNulls(size)
        }
    }
}
