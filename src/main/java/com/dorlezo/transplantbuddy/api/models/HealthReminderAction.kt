/*
 * Holds a reminder action that Gson reads from snake_case JSON keys and that can be passed between
 * Android components as a Parcelable. The parcel constructor reads the fields back in the same
 * order that writeToParcel writes them.
 */
package com.dorlezo.transplantbuddy.api.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class HealthReminderAction(
    var id: Int? = 0,
    var name: String?,
    @SerializedName("deep_link")
    var deepLink: String?,
    var message: String?,
    @SerializedName("condition_types")
    var conditionTypes: List<Int>?
) : Parcelable {
    /**
     * Reads id, name, deep link, message and then the list, matching writeToParcel. The list is
     * always rebuilt into a new ArrayList, so conditionTypes is never null after unparceling.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            arrayListOf<Int>().apply { parcel.readList(this as MutableList<Any?>, List::class.java.classLoader) }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue records the value's type along with it, so a null id comes back as null.
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(deepLink)
        parcel.writeString(message)
        parcel.writeList(conditionTypes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HealthReminderAction> {
        override fun createFromParcel(parcel: Parcel): HealthReminderAction {
            return HealthReminderAction(parcel)
        }

        override fun newArray(size: Int): Array<HealthReminderAction?> {
            return arrayOfNulls(size)
        }
    }
}
