/*
 * Edits a Condition's treatment start date, held only as the text of a button. Tapping the button
 * opens a DatePickerDialog seeded from that text, or from today when it is blank, and onDateSet
 * formats the pick with ApiConstants.DATE_FORMATTER back into the button. The populate paths write
 * the text, and hasChanged, updateModel and updateBundle read it. Blank text means no date.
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
import com.dorlezo.transplantbuddy.api.models.Condition

import java.util.Calendar

class MyProfileTreatmentStartDateComponent(
    context: Context,
    root: ViewGroup
) : MyProfileComponent<Condition, LinearLayout>(
    context,
    root
), DatePickerDialog.OnDateSetListener {
    override val modelType = Condition::class.java
    override val view = LayoutInflater.from(context).inflate(
        R.layout.item_my_profile_treatment_start_date,
        root, false
    ) as LinearLayout
    private val btnTreatmentStartDate =
        view.findViewById<Button>(R.id.btnTreatmentDate)

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // Calendar.set(year, month, day) is reached through Kotlin's indexed set; the dialog's
        // zero-based month matches Calendar's, and the time of day keeps the current time.
        calendar[year, month] = dayOfMonth
        val dateFormat = ApiConstants.DATE_FORMATTER
        btnTreatmentStartDate.text = dateFormat.format(calendar.time)
    }

    init {
        btnTreatmentStartDate.setOnClickListener { view ->
            val initialCalendar = Calendar.getInstance()
            // Non-blank text is parsed with the same formatter, so populate must supply text in
            // its pattern.
            if (btnTreatmentStartDate.text.isNotEmpty()) {
                initialCalendar.time =
                    ApiConstants.DATE_FORMATTER.parse(btnTreatmentStartDate.text.toString())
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
        populate(bundle.getString(STATE_TREATMENT_START_DATE))

    override fun populateFromModel(model: Condition) =
        populate(model.treatmentStartDate)

    override fun hasChanged(model: Condition): Boolean {
        // Empty text is compared as null, matching a model whose treatmentStartDate is unset.
        val treatmentStartDate =
            if (btnTreatmentStartDate.text.toString().isEmpty()) {
                null
            } else {
                btnTreatmentStartDate.text.toString()
            }

        return model.treatmentStartDate != treatmentStartDate
    }

    override fun updateModel(model: Condition) {
        // Blank text leaves the model's existing treatmentStartDate untouched.
        if (!TextUtils.isEmpty(btnTreatmentStartDate.text.toString())) {
            model.treatmentStartDate = btnTreatmentStartDate.text.toString()
        }
    }

    /**
     * Empty text is saved too; populateFromBundle reads null when the key is absent, and a null
     * text shows as empty.
     */
    override fun updateBundle(bundle: Bundle) =
        bundle.putString(
            STATE_TREATMENT_START_DATE,
            btnTreatmentStartDate.text.toString()
        )

    private fun populate(treatmentStartDate: String?) {
        btnTreatmentStartDate.text = treatmentStartDate
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }

    companion object {
        private const val STATE_TREATMENT_START_DATE = "treatment-date"
    }
}
