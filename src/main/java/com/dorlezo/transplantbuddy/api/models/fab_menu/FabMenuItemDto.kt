/*
 * Wraps a single slug so it can travel in a Parcel, written and read back as one string.
 */
package com.dorlezo.transplantbuddy.api.models.fab_menu

import android.os.Parcel
import android.os.Parcelable

data class FabMenuItemDto(val slug: String) : Parcelable {

    /**
     * The !! throws if the parcel holds a null string where the slug should be.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(slug)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FabMenuItemDto> {
        override fun createFromParcel(parcel: Parcel): FabMenuItemDto {
            return FabMenuItemDto(parcel)
        }

        override fun newArray(size: Int): Array<FabMenuItemDto?> {
            return arrayOfNulls(size)
        }
    }
}
