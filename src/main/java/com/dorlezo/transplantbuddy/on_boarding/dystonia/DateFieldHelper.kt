package com.dorlezo.transplantbuddy.on_boarding.dystonia

import android.app.DatePickerDialog
import android.content.Context
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper

import java.util.Calendar

/**
 * Opens a themed DatePickerDialog.
 *
 * @param context    the host context
 * @param dateField  the TextView to pre-populate with the existing date
 * @param listener   the callback that receives the chosen date
 * @param minDate    optional lower bound (null = no restriction)
 * @param maxDate    optional upper bound (null = no restriction)
 */
fun showDatePickerDialog(
    context: Context,
    dateField: TextView,
    listener: DatePickerDialog.OnDateSetListener,
    minDate: Calendar? = null,
    maxDate: Calendar? = null
) {
    // Default to today, then override with whatever is already in the field
    val calendar = Calendar.getInstance()
    if (dateField.text.isNotEmpty()) {
        calendar.time = DateTimeFormatterHelper.DateCreator.createDateFromDateStringMonthAsText(dateField.text.toString())
    }

    // Calendar.MONTH is zero-based, the same numbering DatePickerDialog takes, so the month is
    // passed unchanged.
    val picker = DatePickerDialog(
        context,
        R.style.CustomDatePickerDialogTheme,
        listener,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    )

    // Each bound is the given Calendar's exact instant in milliseconds, time of day included.
    minDate?.let { picker.datePicker.minDate = it.timeInMillis }
    maxDate?.let { picker.datePicker.maxDate = it.timeInMillis }

    picker.show()
}

/**
 * Opens a themed DatePickerDialog restricted by a minimum age or relative to today.
 * Only the first applicable restriction (in parameter order) is applied.
 *
 * @param context          the host context
 * @param dateField        the TextView to pre-populate
 * @param listener         the callback that receives the chosen date
 * @param minAgeInYears    if > 0, the user must be at least this many years old
 *                         (sets maxDate to today minus [minAgeInYears])
 * @param disableFutureDates when true, prevents selecting future dates
 * @param disablePastDates   when true, prevents selecting past dates
 */
fun showDatePickerDialog(
    context: Context,
    dateField: TextView,
    listener: DatePickerDialog.OnDateSetListener,
    minAgeInYears: Int = 0,
    disableFutureDates: Boolean = false,
    disablePastDates: Boolean = false
) {
    val calendar = Calendar.getInstance()
    // An empty field keeps today as the initial selection; otherwise the text must be in the
    // month-as-text format the parser reads.
    if (dateField.text.isNotEmpty()) {
        calendar.time = DateTimeFormatterHelper.DateCreator.createDateFromDateStringMonthAsText(dateField.text.toString())
    }

    val picker = DatePickerDialog(
        context,
        R.style.CustomDatePickerDialogTheme,
        listener,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    )

    // Branches are exclusive, so a positive minAgeInYears overrides both flags, and passing both
    // flags blocks only future dates.
    when {
        minAgeInYears > 0 -> {
            val minAgeCalendar = Calendar.getInstance()
            // Counted from now: with minAgeInYears = 18, the cap is this same day and month 18
            // years ago, so someone turning 18 today can still be chosen.
            minAgeCalendar.add(Calendar.YEAR, -minAgeInYears)
            picker.datePicker.maxDate = minAgeCalendar.timeInMillis
        }
        disableFutureDates -> {
            picker.datePicker.maxDate = System.currentTimeMillis()
        }
        disablePastDates -> {
            picker.datePicker.minDate = System.currentTimeMillis()
        }
    }

    picker.show()
}

/**
 * Context form of the restriction overload: future dates can be picked only when
 * [allowFutureDates] is true.
 */
fun Context.showDatePickerDialog(
    dateField: TextView,
    listener: DatePickerDialog.OnDateSetListener,
    allowFutureDates: Boolean
) = showDatePickerDialog(this, dateField, listener, disableFutureDates = !allowFutureDates)
