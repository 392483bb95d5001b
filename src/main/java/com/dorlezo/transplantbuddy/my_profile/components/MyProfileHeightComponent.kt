/*
 * Edits the patient's height either as one metric field or as feet and inches, chosen once from
 * the "height" shared preference read at construction. Feet values are converted through UnitUtils
 * before comparison or submission, and the private height property is the single point that turns
 * the visible fields into a number. Saving does not write the model directly: updateModel posts a
 * patient measurement through Volley and sets model.height only when the server responds. Nothing
 * is stored in or restored from the state Bundle.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Condition
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_profile.HeightDialogFragment
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.UnitUtils
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Height component for my profile screen
 */

class MyProfileHeightComponent(context: Context, root: ViewGroup,
                               private val authToken: String,
                               private val volleySingleton: VolleySingleton,
                               private val errorListener: Response.ErrorListener)
    : MyProfileComponent<Patient, LinearLayout>(context, root) {

    override val modelType = Patient::class.java

    override val view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_height, root, false) as LinearLayout

    private val llHeightMetric = view.findViewById<LinearLayout>(R.id.linearHeight)
    private val llHeightFeet = view.findViewById<LinearLayout>(R.id.linearHeightFt)

    private val etHeight = view.findViewById<EditText>(R.id.etHeight)
    private val etHeightFt = view.findViewById<EditText>(R.id.etHeightFt)
    private val etHeightIn = view.findViewById<EditText>(R.id.etHeightIn)

    /**
     * Read only once, so a preference change takes effect only for a newly built component; null
     * or any value other than "ft" selects the metric layout.
     */
    private val unit= PreferenceManager.
            getDefaultSharedPreferences(context).getString(
                    "height", null)

    init {
        when (unit) {
            "ft" -> {
                llHeightMetric.visibility = View.GONE
                llHeightFeet.visibility = View.VISIBLE
                // Feet and inches are picked in HeightDialogFragment, which hands them to the activity.
                val pickHeight = View.OnClickListener {
                    val dialog = HeightDialogFragment.newInstance()
                    dialog.arguments = Bundle().apply {
                        etHeightFt.text.toString().toFloatOrNull()?.let { putFloat(HeightDialogFragment.ARG_FEET, it) }
                        etHeightIn.text.toString().toFloatOrNull()?.let { putFloat(HeightDialogFragment.ARG_INCHES, it) }
                    }
                    // Requires the context to be a FragmentActivity; only values that parse as
                    // numbers are passed, so an empty field leaves its argument key absent.
                    dialog.show((context as FragmentActivity).supportFragmentManager, HeightDialogFragment.TAG)
                }
                etHeightFt.setOnClickListener(pickHeight)
                etHeightIn.setOnClickListener(pickHeight)
            }
            else -> {
                llHeightMetric.visibility = View.VISIBLE
                llHeightFeet.visibility = View.GONE
            }
        }
    }

    override fun populateFromBundle(bundle: Bundle) {}

    override fun populateFromModel(model: Patient) {
        if (model.height != null) {
            // An English-locale formatter writes a dot as the decimal separator, which the toFloat
            // parsing in height reads back.
            val formatter = NumberFormat.getNumberInstance(Locale.ENGLISH) as DecimalFormat
            when (unit) {
                "ft" -> {
                    // The first two entries of the returned array are shown as feet and inches.
                    val ftIn = UnitUtils.convertFromDefaultHeight(model.height, unit)
                    etHeightFt.setText(formatter.format(ftIn[0]))
                    etHeightIn.setText(formatter.format(ftIn[1]))
                }
                else -> {
                    etHeight.setText(formatter.format(model.height))
                }
            }
        }
    }

    override fun hasChanged(model: Patient): Boolean {
        // A missing value on either side counts as 0, and differences up to 0.1 are ignored:
        // stored 175.0 with field text 175.05 gives 0.05, so no change, and two empty values give
        // no change.
        return Math.abs((model.height?.toFloat() ?: 0f) - (height ?: 0f)) > 0.1f
    }

    override fun updateModel(model: Patient) {
        // Reads the property once so the request uses one value; with empty fields nothing is sent
        // and the model is untouched.
        val height = height

        if (height != null) {
            val measurement = PatientMeasurement()
            val calendar = Calendar.getInstance()
            measurement.time = DateTimeFormatterHelper.getFormattedDateTimeForCmsString(calendar.time)
            measurement.source = "pMp-app-manual"
            measurement.locationType = "home"
            // An empty conditions list gives a null condition name.
            val condition: Condition? = model.conditions.firstOrNull()
            measurement.setConditionName(condition?.name)
            measurement.height = height

            // model.height changes only in the success callback, after this method has returned;
            // failures go to errorListener and leave the model as it was.
            val request = SubmitRequest<PatientMeasurement>(Request.Method.POST,
                    ApiConstants.PATIENT_MEASUREMENT_API,
                    authToken,
                    measurement,
                    Response.Listener { response -> model.height = response.height },
                    errorListener)

            volleySingleton.add(request)
        }
    }

    override fun updateBundle(bundle: Bundle) {}

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        // Only the metric field is registered, also in feet mode where it is hidden.
        map["height"] = etHeight
    }

    /**
     * Get height from EditText fields in the current unit
     *
     * @return height (null if empty)
     */

    private val height: Float?
        get() = if (unit == "ft") {
            // Both feet and inches must be filled; 5 in the feet field with an empty inches field
            // yields null, not 5 ft 0 in.
            if (etHeightFt.text.isNotEmpty() && etHeightIn.text.isNotEmpty()) {
                UnitUtils.convertFeetToCentimeters(etHeightFt.text.toString().toFloat(), etHeightIn.text.toString().toFloat())
            } else {
                null
            }
        } else {
            if (etHeight.text.isNotEmpty()) {
                etHeight.text.toString().toFloat()
            } else {
                null
            }
        }
}
