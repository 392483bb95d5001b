package com.dorlezo.transplantbuddy.api.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.utils.Utils
import java.text.ParseException
import java.util.Calendar
import java.util.Date

data class HealthReminder(var id: Int? = null,
                          var action: HealthReminderAction,
                          @SerializedName("action_id")
                          var actionId: Int,
                          var time: String?,
                          @SerializedName("start_date")
                          var startDate: String? = null,
                          var interval: Int?): Parcelable {

    /**
     * These are declared outside the constructor, so data-class equals, hashCode, copy and
     * toString ignore enabled and modified, and copy() resets both to false. The parcel carries
     * them explicitly.
     */
    var enabled: Boolean = false
    var modified: Boolean = false

    /**
     * Reads in writeToParcel order. id and interval use as?, so a null survives; actionId uses a
     * hard cast because it is never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readParcelable<HealthReminderAction>(HealthReminderAction::class.java.classLoader)!!,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int) {
        // These two bytes come last, matching the final two writes.
        enabled = parcel.readByte() != 0.toByte()
        modified = parcel.readByte() != 0.toByte()
    }

    /**
     * Creates a Parcelable version of a HealthReminder
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeValue(id)
            writeParcelable(action, flags)
            writeValue(actionId)
            writeString(time)
            writeString(startDate)
            writeValue(interval)
            writeByte(if (enabled) 1 else 0)
            writeByte(if (modified) 1 else 0)
        }
    }

    /**
     * Always returns 0
     */
    override fun describeContents(): Int = 0

    /**
     * Gets the health reminder's time as a date
     */
    @Throws(ParseException::class)
    fun getTimeParsed(): Date? {
        // Throws ParseException if time doesn't match TIME_FORMATTER; a null time gives null.
        return time?.let { ApiConstants.TIME_FORMATTER.parse(it) }
    }

    /**
     * Gets the health reminder's start date as a date
     */
    @Throws(ParseException::class)
    fun getStartDateParsed(): Date? {
        return startDate?.let { ApiConstants.DATE_FORMATTER.parse(it) }
    }

    /**
     * Determines the next reminder date for this Health Reminder. If not set,
     * simply returns null. Needs both the time and start date.
     */
    @Throws(ParseException::class)
    fun getNextReminderDate(): Date? {
        return getNextReminderCalendarDate()?.time
    }

    /**
     * Determines the next reminder date for this Health Reminder. If not set,
     * simply returns null. Needs both the time and start date.
     */
    @Throws(ParseException::class)
    fun getNextReminderCalendarDate(): Calendar? {
        val time = getTimeParsed() ?: return null
        val startDate = getStartDateParsed() ?: return null
        // A null interval means every day. The loop below advances only with a positive interval.
        val interval = interval ?: 1

        // Grab a combined date
        val rawDate = Utils.combineDateAndTime(startDate, time)

        // Grab the current time
        val currentTime = Calendar.getInstance()

        // While the raw date is less than now, add to it
        while (rawDate < currentTime) {
            // Step forward by the interval in days
            rawDate.add(Calendar.DATE, interval)
        }

        // Example: start day 1 at 09:00, interval 3, now day 5 at 10:00 gives day 7 at 09:00. A
        // start not before now is returned unchanged.
        return rawDate
    }

    /**
     * Creates a HealthReminder from a Parcel
     */
    companion object CREATOR : Parcelable.Creator<HealthReminder> {
        override fun createFromParcel(parcel: Parcel): HealthReminder {
            return HealthReminder(parcel)
        }

        override fun newArray(size: Int): Array<HealthReminder?> {
            return arrayOfNulls(size)
        }
    }
}
