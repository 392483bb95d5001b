/*
 * Date-of-birth field whose button label holds the date as text formatted by
 * ApiConstants.DATE_FORMATTER. Tapping opens a date picker seeded from that label, and the picked
 * date is written back as the label. The label is the single value shared by the model, the Bundle
 * and the change check.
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
import com.dorlezo.transplantbuddy.api.models.Patient

import java.util.Calendar

class MyProfileDateOfBirthComponent(context: Context, root: ViewGroup) : MyProfileComponent<Patient, LinearLayout>(context, root), DatePickerDialog.OnDateSetListener {
    companion object {
        private const val STATE_DATE_OF_BIRTH = "date-of-birth"
    }

    override val modelType = Patient::class.java
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_date_of_birth, root, false) as LinearLayout
    private val btnDateOfBirth = view.findViewById(R.id.btnDateOfBirth) as Button

    init {
        btnDateOfBirth.setOnClickListener {
            val calendar = Calendar.getInstance()

            // An empty label means no date yet, so the picker opens on the current date.
            if (btnDateOfBirth.text.isNotEmpty()) {
                calendar.time = ApiConstants.DATE_FORMATTER.parse(btnDateOfBirth.text.toString())
            }

            val dialog = DatePickerDialog(context, R.style.CustomDatePickerDialogTheme, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // The month is passed straight through, since DatePicker and Calendar both count January
        // as 0.
        calendar.set(year, month, dayOfMonth)
        btnDateOfBirth.text = ApiConstants.DATE_FORMATTER.format(calendar.time)
    }

    override fun populateFromBundle(savedInstanceState: Bundle) {
        populate(savedInstanceState.getString(STATE_DATE_OF_BIRTH))
    }

    override fun populateFromModel(model: Patient) {
        populate(model.dob)
    }

    override fun hasChanged(model: Patient): Boolean {
        // Empty text is mapped to null, so a model with no dob and an empty button are not
        // reported as changed.
        return model.dob != (if (btnDateOfBirth.text.toString().isEmpty()) null else btnDateOfBirth.text.toString())
    }

    override fun updateModel(model: Patient) {
        // An empty label leaves model.dob untouched rather than clearing it.
        if (!TextUtils.isEmpty(btnDateOfBirth.text.toString())) {
            model.dob = btnDateOfBirth.text.toString()
        }
    }

    override fun updateBundle(outState: Bundle) {
        outState.putString(STATE_DATE_OF_BIRTH, btnDateOfBirth.text.toString())
    }

    override fun addViewsToFieldMap(fieldMap: MutableMap<String, TextView>) {
        fieldMap["dob"] = btnDateOfBirth
    }

    private fun populate(dateOfBirth: String?) {
        // Null from a missing Bundle entry or model dob shows as an empty label.
        btnDateOfBirth.text = dateOfBirth
    }
}
