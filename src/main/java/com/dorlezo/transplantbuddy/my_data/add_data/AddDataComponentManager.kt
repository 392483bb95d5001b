/*
 * Builds a configurable list of manual-entry inputs for patient measurements and routes each bulk
 * operation to all of them. createComponents empties the list. It then walks the config strings in
 * order, builds one input for each string it recognises, stores it, and appends the input's view
 * to the root layout. Every other public method loops over that same list in insertion order, so
 * they do nothing until createComponents has run. Several setters convert the typed value using a
 * unit read from shared preferences when the input is built, so the stored measurement does not
 * depend on the display unit.
 */
package com.dorlezo.transplantbuddy.my_data.add_data

import android.os.Bundle
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.TextView
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.add_data.components.AddBloodPressureComponent
import com.dorlezo.transplantbuddy.my_data.add_data.components.AddDataManuallyComponent
import com.dorlezo.transplantbuddy.my_data.add_data.components.AddNumberComponent
import com.dorlezo.transplantbuddy.my_data.add_data.components.AddWeightStLbsComponent
import com.dorlezo.transplantbuddy.my_data.add_data.components.DataPercentageToDecimal
import com.dorlezo.transplantbuddy.utils.UnitUtils
import kotlin.math.roundToInt

class AddDataComponentManager {
    /**
     * Holds the inputs in the order their config strings appeared. All fan-out methods below rely
     * on this order, and createComponents is the only code here that fills the list.
     */
    private val components = ArrayList<AddDataManuallyComponent>()

    /**
     * Each component reads its own entries from the bundle. This only restores values correctly if
     * the list was rebuilt from the same config that was active when updateBundle wrote the
     * bundle.
     */
    fun populateComponentsFromBundle(bundle: Bundle) {
        components.forEach { component ->
            component.populateFromBundle(bundle)
        }
    }

    /**
     * Copies an existing measurement into every input, for example when editing a saved record.
     * With an empty list the measurement is ignored.
     */
    fun populateComponentsFromPatientMeasurement(patientMeasurement: PatientMeasurement) {
        components.forEach { component ->
            component.populateFromPatientMeasurement(patientMeasurement)
        }
    }

    /**
     * The caller's bundle is mutated in place. Each component adds its own current values, and
     * nothing here clears earlier entries.
     */
    fun updateBundle(bundle: Bundle) {
        components.forEach { component ->
            component.updateBundle(bundle)
        }
    }

    /**
     * Every component writes into the one measurement object passed in. The setter lambdas handed
     * to each component in createComponents are the only code in this class that assigns
     * measurement fields, including the unit conversions.
     */
    fun updatePatientMeasurement(patientMeasurement: PatientMeasurement) {
        components.forEach { component ->
            component.updatePatientMeasurement(patientMeasurement)
        }
    }

    /**
     * The map is shared across all components and filled in place. Each component registers its
     * own TextView or views under keys of its choosing.
     */
    fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        components.forEach { component ->
            component.addViewsToFieldMap(map)
        }
    }

    /**
     * Returns true as soon as the first changed component is found, so later components are not
     * asked. An empty list yields false.
     */
    fun hasChanges(): Boolean {
        for (component in components) {
            if (component.hasChanged()) {
                return true
            }
        }
        return false
    }

    /**
     * Hands a weight picked in a recreated stone and pound dialog to every stone and pound input,
     * and the one the dialog was opened for takes it.
     */
    fun onWeightEntered(mode: String?, weightStLbs: WeightStLbs?) {
        // The safe cast skips every component that is not a stone and pound input, so number,
        // percentage and blood pressure inputs never see the weight.
        components.forEach { component ->
            (component as? AddWeightStLbsComponent)?.onWeightEntered(mode, weightStLbs)
        }
    }

    /**
     * Builds inputs only for recognised strings, because the when has no else branch and unknown
     * strings are silently skipped. A string repeated in config produces two separate inputs, each
     * added to the list and to root. Preference-based units are read once here and captured by the
     * setter lambdas, so a unit changed later only takes effect after this method runs again.
     */
    fun createComponents(config: Iterable<String>, activity: BaseActivity, fragment: BaseFragment, root: ViewGroup) {
        // Clearing first keeps a second call from stacking duplicate entries in the list. Views
        // already attached to root are not touched by this step.
        resetComponents()
        config.forEach { string ->
            when (string) {
                "add_data_temperature" -> {
                    // LengthFilter caps the typed text at five characters, so for example "37.55"
                    // fits but "100.25" cannot be entered.
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))

                    // Falls back to "°C" when no temperature unit has been saved. The same value
                    // is both shown in the label and used for conversion.
                    val unit = activity.transplantApplication.sharedPreferences.getString("temperature", "°C")
                    // The unit string is formatted into the label resource, so the user sees the
                    // unit they are expected to type in.
                    val temperatureComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.temperature_with_unit, unit),
                        "temperature",
                        "temperature"
                    ) { patientMeasurement: PatientMeasurement, temperature: Float? ->
                        if (temperature != null) {
                            // The value is converted from the captured display unit before being
                            // stored. A cleared field stores null rather than leaving an old
                            // value.
                            patientMeasurement.temperature = UnitUtils.convertToDefaultTemperature(temperature, unit)
                        } else {
                            patientMeasurement.temperature = null
                        }
                    }
                    components.add(temperatureComponent)
                    root.addView(temperatureComponent.getInput())
                }
                "add_data_blood_glucose" -> {
                    // Four characters allows values such as "12.5" or "5.60".
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))

                    val unit = activity.transplantApplication.sharedPreferences.getString("blood_glucose", "mmol/L")
                    val bloodGlucoseComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.blood_glucose_with_unit, unit),
                        "blood-glucose",
                        "blood_glucose"
                    ) { patientMeasurement: PatientMeasurement, bloodGlucose: Float? ->
                        if (bloodGlucose != null) {
                            // The converted Float is stored as text, so 5.6f becomes "5.6".
                            patientMeasurement.bloodGlucose = UnitUtils.convertToDefaultBloodGlucose(bloodGlucose, unit).toString()
                        } else {
                            patientMeasurement.bloodGlucose = null
                        }
                    }
                    components.add(bloodGlucoseComponent)
                    root.addView(bloodGlucoseComponent.getInput())
                }
                "add_data_fev1_fvc" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))

                    // Uses the percentage input rather than the plain number input. The setter
                    // stores the Float it receives as text and stores null when the field is
                    // empty.
                    val fev1FvcComponent = DataPercentageToDecimal(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.enter_fev1_fvc),
                        "fev1_fvc",
                        "fev1_fvc"
                    ) { patientMeasurement: PatientMeasurement, fev1Fvc: Float? -> patientMeasurement.fev1Fvc = fev1Fvc?.toString() }
                    components.add(fev1FvcComponent)
                    root.addView(fev1FvcComponent.getInput())
                }
                "add_data_sputum_volume" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))

                    // No unit preference is read, so the typed value is stored unchanged.
                    val sputumVolumeComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.sputum_volume_with_unit),
                        "sputum-volume",
                        "sputum_volume"
                    ) { patientMeasurement: PatientMeasurement, sputumVolume: Float? ->
                        patientMeasurement.sputumVolume = sputumVolume
                    }
                    components.add(sputumVolumeComponent)
                    root.addView(sputumVolumeComponent.getInput())
                }
                "add_data_dry_weight" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                    // An unset weight preference yields "", which falls through to the kilogram
                    // label and number input below.
                    val weightUnit = activity.transplantApplication.sharedPreferences.getString("weight", "")

                    val dryWeightComponent: AddDataManuallyComponent

                    // Only the exact value "st" selects the stone and pound picker. That input
                    // receives the fragment and the activity's fragment manager, which the plain
                    // number input does not get.
                    if (weightUnit == "st") {
                        dryWeightComponent = AddWeightStLbsComponent(
                            activity,
                            root,
                            fragment,
                            activity.supportFragmentManager,
                            activity.getString(R.string.dry_weight),
                            "dry-weight",
                            "dry_weight"
                        ) { patientMeasurement, dryWeight: Float? ->
                            if (dryWeight != null) {
                                // The picker's value is stored without unit conversion. A null
                                // value leaves whatever dryWeight the measurement already held.
                                patientMeasurement.dryWeight = dryWeight
                            }
                        }
                    } else {
                        // "lb" selects the pounds label. Every other value, including "", gets the
                        // kilograms label.
                        val label = if (weightUnit == "lb") {
                            String.format(
                                activity.getString(R.string.dry_weight_unit),
                                activity.getString(R.string.lbs)
                            )
                        } else {
                            String.format(
                                activity.getString(R.string.dry_weight_unit),
                                activity.getString(R.string.kg)
                            )
                        }

                        dryWeightComponent = AddNumberComponent(
                            activity,
                            root,
                            inputFilters, true,
                            label,
                            "dry-weight",
                            "dry_weight"
                        ) { patientMeasurement: PatientMeasurement, dryWeight: Float? ->
                            if (dryWeight != null) {
                                // The captured weightUnit is passed to the converter, so a pounds
                                // entry is converted before storage. A cleared field stores null.
                                patientMeasurement.dryWeight = UnitUtils.convertToDefaultWeight(dryWeight, weightUnit)
                            } else {
                                patientMeasurement.dryWeight = null
                            }
                        }
                    }
                    components.add(dryWeightComponent)
                    root.addView(dryWeightComponent.getInput())
                }
                "add_data_blood_pressure" -> {
                    // Built with only a label and one key string. It takes no input filters, flag
                    // or setter lambda, so its writes to the measurement are handled inside the
                    // component.
                    val bloodPressureComponent = AddBloodPressureComponent(
                        activity,
                        root,
                        activity.getString(R.string.blood_pressure),
                        "blood_glucose"
                    )
                    components.add(bloodPressureComponent)
                    root.addView(bloodPressureComponent.getInput())
                }
                "add_data_cni" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))

                    // Stores the typed trough value as a Float, with no unit conversion.
                    val cniComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters,
                        true,
                        activity.getString(R.string.cni), "cni",
                        "cni_trough"
                    ) { patientMeasurement: PatientMeasurement, cni: Float? ->
                        patientMeasurement.cniTrough = cni
                    }
                    components.add(cniComponent)
                    root.addView(cniComponent.getInput())
                }
                "add_data_crp" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))

                    // CRP is stored as typed, with a five-character limit.
                    val crpComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.c_reactive_protein),
                        "crp",
                        "crp"
                    ) { patientMeasurement: PatientMeasurement, crp: Float? ->
                        patientMeasurement.crp = crp
                    }
                    components.add(crpComponent)
                    root.addView(crpComponent.getInput())
                }
                "add_data_esr" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))

                    // ESR is held as an integer, so the setter rounds with roundToInt, for example
                    // 12.5 becomes 13. Three characters caps entry at values like "120".
                    val esrComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.erythrocyte_sedimentation_rate),
                        "esr",
                        "esr"
                    ) { patientMeasurement: PatientMeasurement, esr: Float? ->
                        patientMeasurement.esr = esr?.roundToInt()
                    }
                    components.add(esrComponent)
                    root.addView(esrComponent.getInput())
                }
                "add_data_fvc" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                    // FVC is stored as the text form of the Float, with no unit conversion.
                    val fvcComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.fvc),
                        "fvc",
                        "fvc"
                    ) { patientMeasurement: PatientMeasurement, fvc: Float? ->
                        patientMeasurement.fvc = fvc?.toString()
                    }
                    components.add(fvcComponent)
                    root.addView(fvcComponent.getInput())
                }
                "add_data_pef" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                    // Defaults to "L/min" when no flow-rate unit is saved. That unit is shown in
                    // the label and used to convert before the value is stored as text.
                    val unit = activity.transplantApplication.sharedPreferences.getString("flow_rate", "L/min")
                    val pefComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.pef_with_unit, unit),
                        "pef",
                        "pef"
                    ) { patientMeasurement: PatientMeasurement, pef: Float? ->
                        if (pef != null) {
                            patientMeasurement.pef = UnitUtils.convertToDefaultFlowRate(pef, unit).toString()
                        } else {
                            patientMeasurement.pef = null
                        }
                    }
                    components.add(pefComponent)
                    root.addView(pefComponent.getInput())
                }
                "add_data_psa" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                    // Written through setPSA instead of a property assignment. It receives the
                    // Float's text form, or null when the field is empty.
                    val psaComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.psa),
                        "psa",
                        "psa"
                    ) { patientMeasurement: PatientMeasurement, psa: Float? ->
                        patientMeasurement.setPSA(psa?.toString())
                    }
                    components.add(psaComponent)
                    root.addView(psaComponent.getInput())
                }
                "add_data_haemoglobin" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                    // Haemoglobin is stored as typed, as a Float.
                    val haemoglobinComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.hemoglobin),
                        "hemoglobin",
                        "hemoglobin"
                    ) { patientMeasurement: PatientMeasurement, haemoglobin: Float? ->
                        patientMeasurement.hemoglobin = haemoglobin
                    }
                    components.add(haemoglobinComponent)
                    root.addView(haemoglobinComponent.getInput())
                }
                "add_data_weight" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                    // Same unit selection as the dry weight case: "st" selects the picker, "lb"
                    // selects pounds, and anything else uses kilograms.
                    val weightUnit = activity.transplantApplication.sharedPreferences.getString("weight", "")

                    val weightComponent: AddDataManuallyComponent

                    if (weightUnit == "st") {
                        weightComponent = AddWeightStLbsComponent(
                            activity,
                            root,
                            fragment,
                            activity.supportFragmentManager,
                            activity.getString(R.string.weight),
                            "weight",
                            "weight"
                        ) { patientMeasurement, weight: Float? ->
                            if (weight != null) {
                                // The picker value is stored unconverted. A null value leaves the
                                // previous weight in place.
                                patientMeasurement.weight = weight
                            }
                        }
                    } else {
                        val label = if (weightUnit == "lb") {
                            String.format(
                                activity.getString(R.string.weight_unit),
                                activity.getString(R.string.lbs)
                            )
                        } else {
                            String.format(
                                activity.getString(R.string.weight_unit),
                                activity.getString(R.string.kg)
                            )
                        }

                        // The setter uses let so that null stays null and a typed value is
                        // converted from the captured unit. For example, the field cleared gives
                        // weight = null.
                        weightComponent = AddNumberComponent(
                            activity,
                            root,
                            inputFilters, true,
                            label,
                            "weight",
                            "weight"
                        ) { patientMeasurement: PatientMeasurement, weight: Float? ->
                            patientMeasurement.weight = weight?.let { UnitUtils.convertToDefaultWeight(it, weightUnit) }
                        }
                    }
                    components.add(weightComponent)
                    root.addView(weightComponent.getInput())
                }
                "add_data_pulse_ox" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))

                    // Pulse oximetry, oxygen rate and heart rate are the only number inputs here
                    // built with false in the fourth argument. Every other number input passes
                    // true.
                    val pulseOxygenComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, false,
                        activity.getString(R.string.oxygen_saturation),
                        "pulse-ox",
                        "pulse_ox"
                    ) { patientMeasurement: PatientMeasurement, pulseOxygen: Float? ->
                        patientMeasurement.pulseOx = pulseOxygen?.roundToInt()
                    }
                    components.add(pulseOxygenComponent)
                    root.addView(pulseOxygenComponent.getInput())
                }
                "add_data_oxygen_rate" -> {
                    // Two characters limit the flow to at most "99" as typed text.
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))

                    val oxygenComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, false,
                        activity.getString(R.string.oxygen_flow_title),
                        "oxygen-rate",
                        "oxygen_rate"
                    ) { patientMeasurement: PatientMeasurement, oxygenRate: Float? ->
                        patientMeasurement.oxygenRate = oxygenRate?.roundToInt()
                    }
                    components.add(oxygenComponent)
                    root.addView(oxygenComponent.getInput())
                }
                "add_data_creatinine" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))

                    // An unset creatinine unit gives "", and that value is passed straight to the
                    // converter. The label, unlike temperature, has no unit formatted into it.
                    val unit = activity.transplantApplication.sharedPreferences.getString("creatinine", "")
                    val creatinineComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.creatinine),
                        "creatinine",
                        "creatinine"
                    ) { patientMeasurement: PatientMeasurement, creatinine: Float? ->
                        if (creatinine != null) {
                            // Conversion happens only for non-null input. An empty field
                            // explicitly clears the stored creatinine.
                            patientMeasurement.creatinine = UnitUtils.convertToDefaultCreatinine(creatinine, unit)
                        } else {
                            patientMeasurement.creatinine = null
                        }
                    }
                    components.add(creatinineComponent)
                    root.addView(creatinineComponent.getInput())
                }
                "add_data_heart_rate" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))

                    // Three characters allow rates up to "999" as typed.
                    val heartRateComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, false,
                        activity.getString(R.string.heart_rate),
                        "heart-rate",
                        "heart_rate"
                    ) { patientMeasurement: PatientMeasurement, heartRate: Float? ->
                        if (heartRate != null) {
                            // toInt truncates rather than rounds, so 72.9 is stored as 72. This
                            // differs from the roundToInt used for pulse oximetry and ESR.
                            patientMeasurement.heartRate = heartRate.toInt()
                        } else {
                            patientMeasurement.heartRate = null
                        }
                    }
                    components.add(heartRateComponent)
                    root.addView(heartRateComponent.getInput())
                }
                "add_data_fev_1" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                    // FEV1 is stored as the Float's text form, with no unit conversion.
                    val fev1Component = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.fev1),
                        "fev1",
                        "fev1"
                    ) { patientMeasurement: PatientMeasurement, fev1: Float? ->
                        patientMeasurement.fev1 = fev1?.toString()
                    }
                    components.add(fev1Component)
                    root.addView(fev1Component.getInput())
                }
                "add_data_fef_25_75" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))

                    // The setter stores the typed value as text in fef2575.
                    val fev2575Component = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.fef25_75),
                        "fef-25-75",
                        "fev25_75"
                    ) { patientMeasurement: PatientMeasurement, fev2575: Float? ->
                        patientMeasurement.fef2575 = fev2575?.toString()
                    }
                    components.add(fev2575Component)
                    root.addView(fev2575Component.getInput())
                }
                "add_data_phosphate" -> {
                    // The empty filter array means this is the only input here given no length
                    // limit.
                    val inputFilters = arrayOf<InputFilter>()
                    val unit = activity.transplantApplication.sharedPreferences.getString("phosphate", "")
                    // The phosphate unit is read with a "" default and used only by the converter
                    // in the setter.
                    val phosphateComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.phosphate),
                        "phosphate", "phosphate"
                    ) { patientMeasurement: PatientMeasurement, phosphate: Float? ->
                        if (phosphate != null) {
                            patientMeasurement.phosphate = UnitUtils.convertToDefaultPhosphate(phosphate, unit)
                        } else {
                            patientMeasurement.phosphate = null
                        }
                    }
                    components.add(phosphateComponent)
                    root.addView(phosphateComponent.getInput())
                }
                "add_data_white_blood_cells" -> {
                    val inputFilters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                    // White cell count is stored as a Float exactly as typed.
                    val whiteBloodCellsComponent = AddNumberComponent(
                        activity,
                        root,
                        inputFilters, true,
                        activity.getString(R.string.white_blood_cells),
                        "white-blood-cells",
                        "white_cells"
                    ) { patientMeasurement: PatientMeasurement, whiteCells: Float? ->
                        patientMeasurement.whiteCells = whiteCells
                    }
                    components.add(whiteBloodCellsComponent)
                    root.addView(whiteBloodCellsComponent.getInput())
                }
            }
        }
    }

    /**
     * Empties the component list only. Callers that rebuild inputs on the same root handle any
     * views left from an earlier build.
     */
    private fun resetComponents() {
        components.clear()
    }

}
