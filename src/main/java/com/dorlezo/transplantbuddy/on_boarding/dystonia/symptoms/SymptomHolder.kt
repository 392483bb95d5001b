/*
 * Holds one Symptom together with its checkbox state for the list: whether it is ticked, whether
 * it can be ticked, and the colour resource its label uses. enable and disable always change the
 * flag and the colour together, and the Parcelable code lets the fragment store the holders in a
 * Bundle and rebuild them.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms

import android.os.Parcel
import android.os.Parcelable
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Symptom

class SymptomHolder(
    val symptom: Symptom,
    private var selected: Boolean = false,
    private var enabled: Boolean = true,
    var textColor: Int = R.color.regular_text
): Parcelable {
    /**
     * Reads in the same order writeToParcel writes: symptom, selected byte, enabled byte, colour
     * id; changing one order without the other misreads every field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Symptom::class.java.classLoader)!!,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    )

    fun toggleSelection() {
        selected = !selected
    }

    fun isSelected(): Boolean {
        return selected
    }

    fun enable() {
        enabled = true
        textColor = R.color.regular_text
    }

    fun disable() {
        enabled = false
        textColor = R.color.checkbox_text_disabled
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(symptom, flags)
        // Booleans go out as one byte each, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeInt(textColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SymptomHolder> {
        override fun createFromParcel(parcel: Parcel): SymptomHolder {
            return SymptomHolder(parcel)
        }

        override fun newArray(size: Int): Array<SymptomHolder?> {
            return arrayOfNulls(size)
        }
    }


}
