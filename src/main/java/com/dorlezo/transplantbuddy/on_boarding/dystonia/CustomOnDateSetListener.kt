package com.dorlezo.transplantbuddy.on_boarding.dystonia

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import java.util.Calendar

/**
 * Writes the picked date into the clicked date field, in the month-as-text form that
 * DateTimeFormatterHelper.DateCreator.createDateFromDateStringMonthAsText reads back.
 */
class CustomOnDateSetListener(private val dateField: View) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        (dateField as TextView).text = DateTimeFormatterHelper.getFormattedDateStringMonthAsText(calendar.time)
    }
}
