/*
 * Holds a weight as whole stones and pounds, defaulting to 12 st 0 lb, and passes it between
 * components as a Parcelable. The secondary constructor must read the two values in the same order
 * that writeToParcel writes them, and writeValue/readValue carry a null on either field through
 * unchanged.
 */
package com.dorlezo.transplantbuddy.my_data.add_data

import android.os.Parcel
import android.os.Parcelable
import com.dorlezo.transplantbuddy.utils.UnitUtils

data class WeightStLbs(var stones: Int? = 12, var pounds: Int? = 0) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(stones)
        parcel.writeValue(pounds)
    }

    override fun describeContents(): Int = 0

    /**
     * Null parts fall back to the same 12 and 0 as the constructor defaults, so a partly null
     * weight still converts.
     */
    fun inKilos(): Float {
        val sts = stones ?: 12
        val lbs = pounds ?: 0
        return UnitUtils.convertStonesToKilograms(sts, lbs)
    }

    companion object CREATOR : Parcelable.Creator<WeightStLbs> {
        override fun createFromParcel(parcel: Parcel): WeightStLbs {
            return WeightStLbs(parcel)
        }

        override fun newArray(size: Int): Array<WeightStLbs?> {
            return arrayOfNulls(size)
        }
    }
}
