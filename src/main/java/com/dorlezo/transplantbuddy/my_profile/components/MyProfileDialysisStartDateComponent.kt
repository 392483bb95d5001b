/*
 * Lets the user pick a dialysis start date with a DatePickerDialog. The button's text, formatted
 * with ApiConstants.DATE_FORMATTER, is the only place the date is held: every method reads or
 * writes it, and model and bundle values are copied into it unchanged. No field is added to the
 * field map.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.Condition
import java.util.Calendar

class MyProfileDialysisStartDateComponent(context: Context, root: ViewGroup) : MyProfileComponent<Condition, LinearLayout>(context, root), DatePickerDialog.OnDateSetListener {
    override val modelType: Class<Condition> = Condition::class.java

    private val btnDialysisDate: Button
    override val view: LinearLayout

    init {
        this.view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_dialysis_start_date, root, false) as LinearLayout
        btnDialysisDate = view.findViewById<View>(R.id.btnDialysisStarted) as Button

        btnDialysisDate.setOnClickListener {
            // The dialog opens on the date already shown, or on today when the button is empty.
            val date = Calendar.getInstance()
            if (btnDialysisDate.text.toString().length > 0) {
                date.time = ApiConstants.DATE_FORMATTER.parse(btnDialysisDate.text.toString())
            }
            DatePickerDialog(context, R.style.CustomDatePickerDialogTheme, this@MyProfileDialysisStartDateComponent, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val date = Calendar.getInstance()
        // The month is zero-based, as DatePicker supplies it. Calendar keeps the current time of
        // day, which the formatter may or may not show.
        date.set(year, month, dayOfMonth)
        btnDialysisDate.text = ApiConstants.DATE_FORMATTER.format(date.time)
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {

    }

    override fun populateFromBundle(bundle: Bundle) {
        populate(bundle.getString(STATE_DIALYSIS_DATE))
    }

    override fun populateFromModel(model: Condition) {
        populate(model.treatmentStartDate)
    }

    override fun hasChanged(model: Condition): Boolean {
        // Empty text is treated as null, so a model with no start date and an empty button count
        // as unchanged.
        val startDate = if (btnDialysisDate.text.toString().length == 0) null else btnDialysisDate.text.toString()
        return model.treatmentStartDate != startDate
    }

    override fun updateModel(model: Condition) {
        // An empty button leaves the model's existing start date in place.
        if (btnDialysisDate.text.toString().length > 0) {
            model.treatmentStartDate = btnDialysisDate.text.toString()
        }
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putString(STATE_DIALYSIS_DATE, btnDialysisDate.text.toString())
    }

    private fun populate(dialysisStartDate: String?) {
        // A null date leaves the button's text empty, which hasChanged then reads as null.
        btnDialysisDate.text = dialysisStartDate
    }

    companion object {
        private val STATE_DIALYSIS_DATE = "dialysis-date"
    }
}
