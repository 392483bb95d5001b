/*
 * Carries one health reminder (title, message, deep link, timestamp and interval) between Android
 * components as a Parcelable, and derives a URI from its timestamp. The parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.dorlezo.transplantbuddy.notifications.health_reminders

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class HealthReminderNotification(
        val title: String,
        val message: String,
        val deepLink: String,
        val timeStamp: Long,
        val interval: Int
) : Parcelable {

    /**
     * This is recomputed on every read from timeStamp alone, so two reminders with the same
     * timestamp get the same URI.
     */
    val uri: Uri
        get() = Uri.fromParts("transplant", timeStamp.toString(), null)

    /**
     * The !! assertions hold for parcels produced by writeToParcel, which writes only non-null
     * strings.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(deepLink)
        parcel.writeLong(timeStamp)
        parcel.writeInt(interval)
    }

    companion object CREATOR : Parcelable.Creator<HealthReminderNotification> {
        override fun createFromParcel(parcel: Parcel): HealthReminderNotification {
            return HealthReminderNotification(parcel)
        }

        override fun newArray(size: Int): Array<HealthReminderNotification?> {
            return arrayOfNulls(size)
        }
    }

}
