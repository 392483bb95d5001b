/*
 * Edits the date of a SurgicalProcedure through a button whose text is the only state: the
 * populate paths write it, and hasChanged, updateModel and updateBundle read it back. Tapping the
 * button opens a DatePickerDialog seeded from that text, or from today when it is blank. onDateSet
 * writes the pick back through ApiConstants.DATE_FORMATTER. Blank text stands for no date.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.SurgicalProcedure

import java.util.Calendar

class MyProfileTransplantDateComponent(
    context: Context,
    root: ViewGroup
) : MyProfileComponent<SurgicalProcedure, LinearLayout>(context, root),
    DatePickerDialog.OnDateSetListener {
    override val modelType = SurgicalProcedure::class.java
    override val view = LayoutInflater.from(context).inflate(
        R.layout.item_my_profile_transplant_date,
        root, false
    ) as LinearLayout
    private val btnTransplantDate =
        view.findViewById<Button>(R.id.btnTransplantDate)

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // Kotlin's indexed set calls Calendar.set(year, month, day), and both use zero-based
        // months, so the dialog's month needs no adjustment; the time of day stays at the current
        // time.
        calendar[year, month] = dayOfMonth
        val dateFormat = ApiConstants.DATE_FORMATTER
        btnTransplantDate.text = dateFormat.format(calendar.time)
    }

    init {
        btnTransplantDate.setOnClickListener { view ->
            val initialCalendar = Calendar.getInstance()
            // populate must leave the text in DATE_FORMATTER's pattern, because it is parsed here
            // to seed the picker; blank text falls back to today.
            if (btnTransplantDate.text.isNotEmpty()) {
                initialCalendar.time =
                    ApiConstants.DATE_FORMATTER.parse(btnTransplantDate.text.toString())
            }
            val dialog = DatePickerDialog(
                context,
                R.style.CustomDatePickerDialogTheme,
                this,
                initialCalendar[Calendar.YEAR],
                initialCalendar[Calendar.MONTH],
                initialCalendar[Calendar.DATE]
            )
            dialog.show()
        }
    }

    override fun populateFromBundle(bundle: Bundle) =
        populate(bundle.getString(STATE_TRANSPLANT_DATE))

    override fun populateFromModel(model: SurgicalProcedure) =
        populate(model.date)

    /**
     * Blank text is mapped to null first, so a model with no date and an empty button count as
     * unchanged, while any other text must equal model.date exactly.
     */
    override fun hasChanged(model: SurgicalProcedure): Boolean {
        val transplantDate = if (btnTransplantDate.text.toString().isEmpty()) {
            null
        } else {
            btnTransplantDate.text.toString()
        }

        return model.date != transplantDate
    }

    override fun updateModel(model: SurgicalProcedure) {
        // A blank button leaves the existing model.date in place rather than writing an empty
        // string.
        if (!TextUtils.isEmpty(btnTransplantDate.text.toString())) {
            model.date = btnTransplantDate.text.toString()
        }
    }

    /**
     * Stores the raw text, even when empty; a missing key later reads back as null, which shows as
     * empty text.
     */
    override fun updateBundle(bundle: Bundle) =
        bundle.putString(STATE_TRANSPLANT_DATE, btnTransplantDate.text.toString())

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        map["date"] = btnTransplantDate
    }

    private fun populate(transplantDate: String?) {
        btnTransplantDate.text = transplantDate
    }

    companion object {
        private const val STATE_TRANSPLANT_DATE = "transplant-date"
    }
}
