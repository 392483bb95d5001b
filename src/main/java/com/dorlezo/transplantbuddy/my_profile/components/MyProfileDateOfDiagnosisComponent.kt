/*
 * Keeps a Condition's diagnosis date as the text of a button and lets the user change it through a
 * date picker. The button text is the only state: it is written by populateFromBundle,
 * populateFromModel and onDateSet, and read by hasChanged, updateModel and updateBundle. Tapping
 * the button opens a picker set to the shown date, or to today if none is shown. The chosen date
 * goes back onto the button in ApiConstants.DATE_FORMATTER's format.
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

class MyProfileDateOfDiagnosisComponent(context: Context, root: ViewGroup) :
    MyProfileComponent<Condition, LinearLayout>(context, root),
    DatePickerDialog.OnDateSetListener {

    companion object {
        private const val STATE_DATE_OF_DIAGNOSIS = "date-of-diagnosis"
    }

    override val modelType: Class<Condition> = Condition::class.java
    /**
     * Passing root with attachToRoot false means root only supplies layout parameters and the view
     * is not added to it here.
     */
    override val view = LayoutInflater.from(context)
        .inflate(R.layout.item_my_profile_date_of_diagnosis, root, false) as LinearLayout

    private val btnDateOfDiagnosis = view.findViewById<Button>(R.id.btnDateOfDiagnosis)

    init {
        btnDateOfDiagnosis.setOnClickListener {
            val calendar = Calendar.getInstance()
            // An empty button opens the picker on today. Any other text is parsed with the
            // formatter that writes it, so dates from the model or bundle must be in that format.
            if (btnDateOfDiagnosis.text.isNotEmpty()) {
                calendar.time = ApiConstants.DATE_FORMATTER.parse(btnDateOfDiagnosis.text.toString())
            }
            // This component is the listener, so the picked date arrives in onDateSet. The month
            // stays 0-based, just as Calendar gives it.
            DatePickerDialog(
                context,
                R.style.CustomDatePickerDialogTheme,
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // The picker's month is 0-based like Calendar's, so it is passed through unchanged. For
        // example, 5 March 2020 arrives as 2020, 2, 5.
        calendar.set(year, month, dayOfMonth)

        btnDateOfDiagnosis.text = ApiConstants.DATE_FORMATTER.format(calendar.time)
    }

    override fun populateFromBundle(bundle: Bundle) {
        populate(bundle.getString(STATE_DATE_OF_DIAGNOSIS))
    }

    override fun populateFromModel(model: Condition) {
        this.populate(model.diagnosisDate)
    }

    private fun populate(dateOfDiagnosis: String?) {
        // A null date sets empty text, which the other methods treat as no date.
        btnDateOfDiagnosis.text = dateOfDiagnosis
    }

    override fun hasChanged(model: Condition): Boolean {
        // Empty text maps to null, so a model with no date and an empty button count as unchanged.
        val dateOfDiagnosis = if (btnDateOfDiagnosis.text.toString().isEmpty()) null else btnDateOfDiagnosis.text.toString()
        return model.diagnosisDate != dateOfDiagnosis
    }

    override fun updateModel(model: Condition) {
        // Empty text leaves the model's existing date in place, so this method never clears a
        // date.
        if (!TextUtils.isEmpty(btnDateOfDiagnosis.text.toString())) {
            model.diagnosisDate = btnDateOfDiagnosis.text.toString()
        }
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putString(STATE_DATE_OF_DIAGNOSIS, btnDateOfDiagnosis.text.toString())
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        map["diagnosis_date"] = btnDateOfDiagnosis
    }
}
