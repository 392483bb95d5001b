/*
 * Shows a condition's date of first symptoms on a button and opens a themed date picker to change
 * it, formatting and parsing with ApiConstants.DATE_FORMATTER. The button text is the component's
 * only state: model and bundle values are written straight into it, and the picker starts from it
 * when it is not empty. Empty text counts as null in hasChanged and is never written to the model.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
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

class MyProfileFirstSymptomsDateComponent(context: Context, root : ViewGroup) :
MyProfileComponent<Condition, LinearLayout>(context, root), DatePickerDialog.OnDateSetListener
{
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_date_of_first_symptoms, root, false) as LinearLayout
    override val modelType = Condition::class.java
    
    // The button is looked up with the layout id btnDateOfDiagnosis.
    private val btnDateOfFirstSymptoms: Button = view.findViewById(R.id.btnDateOfDiagnosis)

    init
    {
        btnDateOfFirstSymptoms.setOnClickListener(View.OnClickListener {
            val cal = Calendar.getInstance()
            // With empty text the calendar stays at today, so the picker opens on the current
            // date.
            if (btnDateOfFirstSymptoms.text.length > 0)
            {
                cal.time = ApiConstants.DATE_FORMATTER.parse(btnDateOfFirstSymptoms.text.toString())
            }
            val date = DatePickerDialog(
                context,
                R.style.CustomDatePickerDialogTheme,
                this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            )
            date.show()
        })
    }
    
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int)
    {
        // getInstance keeps the current time of day, and only the date fields are replaced. month
        // is zero-based, as supplied by the picker and expected by Calendar.set.
        val cal = Calendar.getInstance()
        cal.set(year, month, dayOfMonth)
        val dateFormat = ApiConstants.DATE_FORMATTER
        btnDateOfFirstSymptoms.text = (dateFormat.format(cal.time))
    }
    
    override fun populateFromBundle(bundle: Bundle)
    {
        // getString returns null when the key is missing, and that null is passed on to populate.
        populate(bundle.getString(STATE_DATE_OF_FIRST_SYMPTOMS))
    }
    
    override fun populateFromModel(model: Condition)
    {
        populate(model.dateOfFirstSymptoms)
    }
    
    override fun addViewsToFieldMap(map: MutableMap<String, TextView>)
    {
        map[""] = btnDateOfFirstSymptoms
    }
    
    override fun hasChanged(model: Condition): Boolean
    {
        // Empty text is mapped to null so that a model with no date and an empty button count as
        // unchanged, while any text different from the stored string counts as changed.
        val dateOfFirstSymptoms = if (btnDateOfFirstSymptoms.text.toString().isEmpty()) null else btnDateOfFirstSymptoms.text.toString()
        return model.dateOfFirstSymptoms != dateOfFirstSymptoms
    }
    
    override fun updateModel(model: Condition)
    {
        // Empty text leaves dateOfFirstSymptoms as it was, so clearing the button never clears the
        // model.
        if (!TextUtils.isEmpty(btnDateOfFirstSymptoms.text.toString()))
        {
            model.dateOfFirstSymptoms = btnDateOfFirstSymptoms.text.toString()
        }
    }
    
    override fun updateBundle(bundle: Bundle)
    {
        // Always stores the current text, possibly empty, under the state key.
        bundle.putString(STATE_DATE_OF_FIRST_SYMPTOMS, btnDateOfFirstSymptoms.text.toString())
    }
    
    private fun populate(diagnosisDate: String?)
    {
        btnDateOfFirstSymptoms.text = diagnosisDate
    }
    
    companion object
    {
        private const val STATE_DATE_OF_FIRST_SYMPTOMS = "date-of-first-symptoms"
    }
}
