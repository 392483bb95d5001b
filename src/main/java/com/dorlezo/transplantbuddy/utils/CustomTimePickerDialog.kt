/*
 * Time picker dialog that refuses times after the current clock time and keeps the last accepted
 * hour and minute for callers to read. Every change goes through onTimeChanged, which passes
 * either the chosen time or the current time to updateTime. updateTime then stores that pair in
 * selectedHour and selectedMinute.
 */
package com.dorlezo.transplantbuddy.utils

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TimePicker
import android.widget.Toast

import com.dorlezo.transplantbuddy.R

import java.util.Calendar

class CustomTimePickerDialog(
    context: Context?, themeResId: Int, listener: OnTimeSetListener?,
    hourOfDay: Int, minute: Int, is24HourView: Boolean
) : TimePickerDialog(
    context,
    themeResId,
    listener,
    hourOfDay,
    minute,
    is24HourView
) {

    /**
     * Read-only from outside; they hold 0 until updateTime runs.
     */
    var selectedHour: Int = 0
        private set
    var selectedMinute: Int = 0
        private set

    // Only times up to the current time are accepted; later ones snap back to now.
    override fun onTimeChanged(view: TimePicker?, hour: Int, minute: Int) {
        val selectedCalendar = Calendar.getInstance()

        selectedCalendar.set(Calendar.HOUR_OF_DAY, hour)
        selectedCalendar.set(Calendar.MINUTE, minute)

        val now = Calendar.getInstance()
        // Both calendars carry today's date, so only hour and minute differ: with now at 14:30,
        // picking 15:00 is not before now, so the picker resets to 14:30 and shows a toast.
        if (selectedCalendar.before(now)) {
            updateTime(hour, minute)
        } else {
            updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
            SingleToast.show(context, R.string.past_date_time_only, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Both the accepted path and the snap-back path end here, so the stored fields always match
     * what the picker shows.
     */
    override fun updateTime(hourOfDay: Int, minuteOfHour: Int) {
        super.updateTime(hourOfDay, minuteOfHour)
        this.selectedHour = hourOfDay
        this.selectedMinute = minuteOfHour
    }
}
