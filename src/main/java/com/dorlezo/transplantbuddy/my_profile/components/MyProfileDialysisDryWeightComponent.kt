/*
 * Shows and edits a haemodialysis dry weight in the unit read once from the "weight" shared
 * preference. For "st" the value goes through a stones-and-pounds field filled by a picker dialog;
 * for any other unit it goes through a decimal text field, and the other field is hidden.
 * populateFromModel converts the stored value into the display unit, and getDryWeight converts the
 * entry back. hasChanged and updateModel both rely on getDryWeight. updateModel posts a new
 * PatientMeasurement through Volley and writes the result into the model only when the server
 * responds.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.DryWeight
import com.dorlezo.transplantbuddy.api.models.Haemodialysis
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStLbs
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStonesDialogFragment
import com.dorlezo.transplantbuddy.ui.PMPClearEditText
import com.dorlezo.transplantbuddy.ui.WeightStLbsTextView
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.UnitUtils
import com.dorlezo.transplantbuddy.utils.Utils
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants
import java.util.Calendar

class MyProfileDialysisDryWeightComponent(context: Context, root: ViewGroup, private val authToken: String, private val volleySingleton: VolleySingleton, private val errorListener: Response.ErrorListener) : MyProfileComponent<Haemodialysis, LinearLayout>(context, root) {
    override val modelType: Class<Haemodialysis> = Haemodialysis::class.java

    private val tvDryWeight: TextView
    private val etDryWeight: PMPClearEditText
    private val etDryWeightStLbs: WeightStLbsTextView
    override val view: LinearLayout
    /**
     * Null when the preference is unset, which every when on it treats like kilograms.
     */
    private val unit: String?

    override fun populateFromModel(model: Haemodialysis) {
        // With no stored dry weight the fields keep whatever they already show.
        val dryWeight = model.getDryWeight() ?: return

        // The returned array holds stones in index 0 and pounds in index 1 for "st"; other units
        // use only index 0.
        val weight = UnitUtils.convertFromDefaultWeight(dryWeight.getValue(), unit)

        when (unit) {
            "st" -> {
                // toInt drops any fraction, so 11.9 stones shows as 11.
                etDryWeightStLbs.value = WeightStLbs(weight[0].toInt(), weight[1].toInt())
                etDryWeightStLbs.setVisibility(View.VISIBLE)
                etDryWeight.setVisibility(View.GONE)
            }

            else -> {
                etDryWeight.setText(Utils.DECIMAL_FORMAT.format(weight[0].toDouble()))
                etDryWeightStLbs.setVisibility(View.GONE)
                etDryWeight.setVisibility(View.VISIBLE)
            }

        }

    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        // This re-reads the preference with a "" default rather than using the field, so unset
        // maps the same as null would: to the text field.
        val unit = PreferenceManager.getDefaultSharedPreferences(context).getString("weight", "")

        when (unit) {
            "st" -> map["dry_weight"] = etDryWeightStLbs.textView!!
            else -> map["dry_weight"] = etDryWeight.getEditText()
        }

    }

    override fun populateFromBundle(bundle: Bundle) {

    }

    // Entered weight converted to the default unit, taken from whichever field holds a value
    private fun getDryWeight(): Float? {

        var dryWeight: Float? = null
        // A non-empty text field wins over the stones-and-pounds value. Text that isn't a number
        // makes toFloat throw.
        if (etDryWeight.text.toString().length > 0) {
            dryWeight = UnitUtils.convertToDefaultWeight(etDryWeight.text.toString().toFloat(), unit)
        } else if (etDryWeightStLbs.value != null) {
            val weightStLbs = etDryWeightStLbs.value
            // Stones and pounds are turned into a number by inKilos, not by
            // convertToDefaultWeight.
            dryWeight = weightStLbs!!.inKilos()
        }
        return dryWeight
    }

    override fun hasChanged(model: Haemodialysis): Boolean {
        val dryWeight = model.getDryWeight()
        // A missing value counts as 0 on either side, so an empty model and empty fields compare
        // as unchanged.
        val oldVal = dryWeight?.getValue() ?: 0f
        val newVal = getDryWeight() ?: 0f
        // The tolerance absorbs rounding from unit conversion. For example, 70.00 stored against
        // 70.04 entered gives 0.04, which counts as unchanged.
        return Math.abs(oldVal - newVal) > 0.05f
    }

    override fun updateModel(model: Haemodialysis) {
        // When neither field holds a value, nothing is sent and the model is untouched.
        val dryWeight = getDryWeight()
        if (dryWeight != null) {
            val measurement = PatientMeasurement()

            val now = Calendar.getInstance()
            measurement.time = DateTimeFormatterHelper.getFormattedDateTimeForCmsString(now.time)
            measurement.source = "pMp-app-manual"
            measurement.locationType = "home"
            measurement.conditionName = "haemodialysis"
            measurement.dryWeight = dryWeight

            // The model only changes in the success callback, using the server's time and weight.
            // A response without dryWeight throws there.
            val request = SubmitRequest<PatientMeasurement>(Request.Method.POST, ApiConstants.PATIENT_MEASUREMENT_API, authToken, measurement, Response.Listener { response -> model.setDryWeight(DryWeight(response.time, response.dryWeight!!)) }, errorListener)

            volleySingleton.add(request)
        }
    }

    override fun updateBundle(bundle: Bundle) {
        // Only the text field is saved, so a stones-and-pounds entry isn't kept here.
        bundle.putString(STATE_DIALYSIS_WEIGHT, etDryWeight.text.toString())
    }

    companion object {
        private val STATE_DIALYSIS_WEIGHT = "dialysis-weight"
    }

    init {
        // The view is inflated without attaching, so the caller must add it to root.
        this.view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_dialysis_dry_weight, root, false) as LinearLayout
        tvDryWeight = view.findViewById<View>(R.id.tvDryWeight) as TextView
        etDryWeight = view.findViewById<View>(R.id.etDryWeight) as PMPClearEditText
        etDryWeightStLbs = view.findViewById<View>(R.id.etDryWeightStLbs) as WeightStLbsTextView
        etDryWeightStLbs.setOnClickListener {
            // The dialog opens on the current value, and its result replaces that value. The cast
            // requires the context to be a FragmentActivity.
            WeightStonesDialogFragment.newInstance(WeightStonesDialogFragment.MODE_DRY_WEIGHT, context.getString(R.string.dry_weight), etDryWeightStLbs.value,
                    object : WeightStonesDialogFragment.OnWeightEnteredListener {
                        override fun onWeightEntered(mode: String?, weightStLbs: WeightStLbs?) {
                            etDryWeightStLbs.value = weightStLbs
                        }
                    }).show((context as FragmentActivity).supportFragmentManager, WeightStonesDialogFragment.TAG)
        }
        unit = PreferenceManager.getDefaultSharedPreferences(context).getString("weight", null)

        when (unit) {
            "st" -> etDryWeightStLbs.setHint(String.format(context.getString(R.string.dry_weight_unit), context.getString(R.string.st_lbs)))
            "lb" -> etDryWeight.setHint(String.format(context.getString(R.string.dry_weight_unit), context.getString(R.string.lbs)))
            else -> etDryWeight.setHint(String.format(context.getString(R.string.dry_weight_unit), context.getString(R.string.kg)))
        }

    }
}
