/*
 * Lets the user choose the weekdays of a Haemodialysis schedule in a multi-choice dialog and shows
 * them as a comma-separated list on a button. The shared state is selectedDays, a seven-slot
 * boolean array that runs parallel to the days string array. The dialog toggles it, populate
 * renders it, and getSelectedDays turns it into ascending day indices for hasChanged and
 * updateModel. The dialog opens only after populateFromModel has stored a model; until then,
 * tapping asks the hosting MyProfileActivity to show its no-haemodialysis dialog.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.Haemodialysis
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity
import java.util.Calendar

class MyProfileDialysisDaysComponent(context: Context, root: ViewGroup) :
    MyProfileComponent<Haemodialysis, LinearLayout>(context, root),
    DatePickerDialog.OnDateSetListener {

    companion object {
        private const val STATE_DIALYSIS_DAYS = "dialysis-days"
    }

    override val modelType: Class<Haemodialysis> = Haemodialysis::class.java
    override val view = LayoutInflater.from(context)
        .inflate(R.layout.item_my_profile_dialysis_days, root, false) as LinearLayout

    /**
     * The order of this array defines the day indices, and it must have as many entries as
     * selectedDays has slots.
     */
    private val daysOfWeek = context.resources.getStringArray(R.array.days)
    private var selectedDays: BooleanArray = BooleanArray(7)
    /**
     * Only populateFromModel sets this. Restoring from a bundle does not, so the dialog stays
     * blocked until a model arrives.
     */
    private var haemodialysis: Haemodialysis? = null

    private val btnDialysisDays = view.findViewById<Button>(R.id.btnDialysisDays)
    
    init {
        btnDialysisDays.setOnClickListener {
            // This cast requires the context to be a MyProfileActivity.
            if (haemodialysis == null) {
                (context as MyProfileActivity).displayNoHaemodialysisSetDialog()
            } else {
                // The dialog checks and writes selectedDays directly, so each toggle takes effect
                // at once and is not undone if the dialog is dismissed without OK.
                AlertDialog.Builder(context)
                    .setMultiChoiceItems(daysOfWeek, selectedDays) { _, which, isChecked ->
                        selectedDays[which] = isChecked
                    }
                    .setOnDismissListener {
                        // The label is refreshed on every dismissal, including through OK, whose
                        // handler is empty because the dialog closes itself.
                        populate()
                    }
                    .setPositiveButton(R.string.ok) { _, _ -> }
                    .create()
                    .show()
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)

        btnDialysisDays.text = ApiConstants.DATE_FORMATTER.format(calendar.time)
    }

    override fun populateFromBundle(bundle: Bundle) {
        // If the bundle has no saved array, the selection starts with no days chosen.
        selectedDays = bundle.getBooleanArray(STATE_DIALYSIS_DAYS) ?: BooleanArray(7)
        populate()
    }

    override fun populateFromModel(model: Haemodialysis) {
        this.haemodialysis = model

        // A fresh array clears days that are missing from the model. Each index in model.days must
        // be between 0 and 6.
        selectedDays = BooleanArray(7)
        model.days?.forEach {
            selectedDays[it] = true
        }
        populate()
    }

    fun populate() {
        // Keeps the names whose slot is true and joins them with ", ". For example, slots 0 and 2
        // give the first and third names; no selection gives empty text.
        btnDialysisDays.text = daysOfWeek
            .filter { selectedDays[daysOfWeek.indexOf(it)] }
            .joinToString()
    }

    /**
     * Null model days count as an empty array. contentEquals depends on order and the selection is
     * always ascending, so model days [2, 0] against a selection of [0, 2] count as changed.
     */
    override fun hasChanged(model: Haemodialysis): Boolean = !(model.days ?: emptyArray()).contentEquals(getSelectedDays())

    override fun updateModel(model: Haemodialysis) {
        // The model's days are replaced whenever the selection differs from them, including when
        // no day is selected.
        if (hasChanged(model)) {
            model.days = getSelectedDays()
        }
    }

    override fun updateBundle(bundle: Bundle) {
        // The raw booleans are saved rather than indices, which matches what populateFromBundle
        // reads back.
        bundle.putBooleanArray(STATE_DIALYSIS_DAYS, selectedDays)
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        map["days"] = btnDialysisDays
    }

    // Indices of the checked days of the week
    private fun getSelectedDays() = selectedDays.mapIndexed { index, selected -> if (selected) index else -1 }.filter { it != -1 }.toTypedArray()
}
