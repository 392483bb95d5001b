package com.dorlezo.transplantbuddy.api.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Health goal model
 */
data class HealthGoal(val id: Int,
                      val label: String,
                      private var selected: Boolean = false): Parcelable {
    /**
     * Reads id, label, then the selected byte, the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readByte() != 0.toByte())

    /**
     * Toggles the selected state of this Health Goal
     */
    fun toggleSelection() {
        // selected is a constructor property, so toggling it changes equals and hashCode.
        selected = !selected
    }

    /**
     * Whether this Health Goal is selected
     */
    val isSelected: Boolean get() = selected

    /**
     * Creates a Parcelable version of a HealthGoal
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeString(label)
            // Written as 1 or 0; on reading, any nonzero byte means selected.
            writeByte(if (selected) 1 else 0)
        }
    }

    /**
     * Always returns 0
     */
    override fun describeContents(): Int = 0

    /**
     * Creates a HealthGoal from a Parcel
     */
    companion object CREATOR : Parcelable.Creator<HealthGoal> {
        override fun createFromParcel(parcel: Parcel): HealthGoal {
            return HealthGoal(parcel)
        }

        override fun newArray(size: Int): Array<HealthGoal?> {
            return arrayOfNulls(size)
        }
    }
}
