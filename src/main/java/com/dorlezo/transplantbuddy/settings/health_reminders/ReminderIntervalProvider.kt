/*
 * Builds the reminder interval choices for a picker, from 1 to 30 days, each paired with a
 * localized label. Intervals of 7, 14, 21 and 28 days are worded in weeks.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders

import android.content.Context

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.choices.Choice

class ReminderIntervalProvider(val context: Context) {

  fun intervals(): Array<Choice<Int>> {
    val intervalMaxDays = 30
    val choices = ArrayList<Choice<Int>>()
    for (interval in 1..intervalMaxDays) {
      choices.add(Choice(interval, displayableInterval(interval)))
    }
    return choices.toTypedArray()
  }

  fun displayableInterval(interval: Int): String {
    return when (interval) {
      1 -> context.getString(R.string.every_day)
      // Example: 14 gives weeks = 2 and uses the weeks plural, while 15 falls to the days plural
      // with a count of 15.
      7, 14, 21, 28 -> {
        val weeks = interval / 7
        context.resources.getQuantityString(R.plurals.reminder_interval_weeks, weeks, weeks)
      }
      else -> context.resources.getQuantityString(R.plurals.reminder_interval_days, interval, interval)
    }
  }
}
