/*
 * Decides which measurement types appear, from a set of allowed type keys captured at construction
 * and never changed afterwards. Each public shouldDisplay method checks one fixed key through the
 * shared private check and can add an extra caller condition. queryMeasurementsWithDryWeight runs
 * the same checks to build an ordered array of keys. newInstance takes the allowed set from the
 * application's current patient.
 */
package com.dorlezo.transplantbuddy.utils

import com.dorlezo.transplantbuddy.TransplantApplication

class MeasurementFieldsUtils(
    private val allowedFields: Collection<String>,
) {
    // An empty allowedFields collection means every measurement type is allowed
    private fun shouldDisplay(
        measurementType: String,
        additionalCondition: () ->Boolean = { true }
    ): Boolean {
        // The && stops early, so additionalCondition is only called when the type is allowed. For
        // example, with allowedFields {"gfr"}, checking "weight" returns false without calling the
        // lambda. Checking "gfr" returns whatever the lambda returns.
        return (allowedFields.isEmpty() || measurementType in allowedFields) && additionalCondition()
    }

    fun shouldDisplayGFR(additionalCondition: () ->Boolean = { true }) = shouldDisplay("gfr", additionalCondition)
    fun shouldDisplayCniTrough(additionalCondition: () ->Boolean = { true }) = shouldDisplay("cni_trough", additionalCondition)
    /**
     * Only the "bp_diastolic" key is checked, so an allowed set holding just "bp_systolic" hides
     * blood pressure.
     */
    fun shouldDisplayBloodPressure(additionalCondition: () ->Boolean = { true }) = shouldDisplay("bp_diastolic", additionalCondition)
    fun shouldDisplayWeight(additionalCondition: () ->Boolean = { true }) = shouldDisplay("weight", additionalCondition)
    fun shouldDisplayDyspnea(additionalCondition: () ->Boolean = { true }) = shouldDisplay("dyspnea", additionalCondition)
    fun shouldDisplayCovid19Breathlessness(additionalCondition: () ->Boolean = { true }) = shouldDisplay("breathlessness", additionalCondition)
    fun shouldDisplayCovid19Diarrhoea(additionalCondition: () ->Boolean = { true }) = shouldDisplay("diarrhoea", additionalCondition)
    fun shouldDisplayPulseOx(additionalCondition: () ->Boolean = { true }) = shouldDisplay("pulse_ox", additionalCondition)
    fun shouldDisplayFVC(additionalCondition: () ->Boolean = { true }) = shouldDisplay("fvc", additionalCondition)
    /**
     * A call with no argument uses this parameterless overload, not the version with the default
     * lambda above. Both check "fvc" against the same allowed set.
     */
    fun shouldDisplayFVC() = shouldDisplay("fvc")

    fun shouldDisplayFEF2575(additionalCondition: () ->Boolean = { true }) = shouldDisplay("fev25_75", additionalCondition)
    fun shouldDisplayFEV1(additionalCondition: () ->Boolean = { true }) = shouldDisplay("fev1", additionalCondition)
    fun shouldDisplayFEV1FVC(additionalCondition: () ->Boolean = { true }) = shouldDisplay("fev1_fvc", additionalCondition)
    fun shouldDisplayCreatinine(additionalCondition: () ->Boolean = { true }) = shouldDisplay("creatinine", additionalCondition)
    fun shouldDisplayHemoglobin(additionalCondition: () ->Boolean = { true }) = shouldDisplay("hemoglobin", additionalCondition)
    fun shouldDisplayWhiteCells(additionalCondition: () ->Boolean = { true }) = shouldDisplay("white_cells", additionalCondition)
    fun shouldDisplayPSA(additionalCondition: () ->Boolean = { true }) = shouldDisplay("psa", additionalCondition)
    fun shouldDisplayTemperature(additionalCondition: () ->Boolean = { true }) = shouldDisplay("temperature", additionalCondition)
    fun shouldDisplaySputumVolume(additionalCondition: () ->Boolean = { true }) = shouldDisplay("sputum_volume", additionalCondition)
    fun shouldDisplayHeartRate(additionalCondition: () ->Boolean = { true }) = shouldDisplay("heart_rate", additionalCondition)
    fun shouldDisplayOxygenRate(additionalCondition: () ->Boolean = { true }) = shouldDisplay("oxygen_rate", additionalCondition)
    fun shouldDisplayESR(additionalCondition: () ->Boolean = { true }) = shouldDisplay("esr", additionalCondition)
    fun shouldDisplayCRP(additionalCondition: () ->Boolean = { true }) = shouldDisplay("crp", additionalCondition)
    fun shouldDisplayPhosphate(additionalCondition: () ->Boolean = { true }) = shouldDisplay("phosphate", additionalCondition)
    fun shouldDisplayBloodGlucose(additionalCondition: () ->Boolean = { true }) = shouldDisplay("blood_glucose", additionalCondition)
    fun shouldDisplayDryWeight(additionalCondition: () ->Boolean = { true }) = shouldDisplay("dry_weight", additionalCondition)

    /**
     * Calls every check with its default always-true condition, so only allowedFields and the
     * three flags affect the result. Keys are added in the fixed order written below, and no key
     * is added twice. With an empty allowed set and all flags false, the array holds 23 keys.
     * Turning on all three flags makes it 26.
     */
    fun queryMeasurementsWithDryWeight(includeDryWeight: Boolean, includeDiarrhoea: Boolean = false, includeBreathlessness:Boolean = false) =
        mutableListOf<String>().apply {
            if (shouldDisplayGFR()) add("gfr")
            // The two Covid-19 keys are added only when the caller asks for them, even if they are
            // allowed. They sit between "gfr" and "creatinine" in the order.
            if (includeBreathlessness && shouldDisplayCovid19Breathlessness()) add("breathlessness")
            if (includeDiarrhoea && shouldDisplayCovid19Diarrhoea()) add("diarrhoea")
            if (shouldDisplayCreatinine()) add("creatinine")
            // A single allowed check adds both diastolic and systolic keys, one after the other.
            if (shouldDisplayBloodPressure()) {
                add("bp_diastolic")
                add("bp_systolic")
            }
            if (shouldDisplayHemoglobin()) add("hemoglobin")
            if (shouldDisplayWhiteCells()) add("white_cells")
            if (shouldDisplayWeight()) add("weight")
            if (shouldDisplayCniTrough()) add("cni_trough")
            if (shouldDisplayPSA()) add("psa")
            if (shouldDisplayTemperature()) add("temperature")
            if (shouldDisplaySputumVolume()) add("sputum_volume")
            if (shouldDisplayHeartRate()) add("heart_rate")
            if (shouldDisplayFVC()) add("fvc")
            if (shouldDisplayPulseOx()) add("pulse_ox")
            if (shouldDisplayOxygenRate()) add("oxygen_rate")
            if (shouldDisplayDyspnea()) add("dyspnea")
            if (shouldDisplayESR()) add("esr")
            if (shouldDisplayCRP()) add("crp")
            if (shouldDisplayPhosphate()) add("phosphate")
            if (shouldDisplayFEV1()) add("fev1")
            if (shouldDisplayFEV1FVC()) add("fev1_fvc")
            if (shouldDisplayFEF2575()) add("fev25_75")
            if (shouldDisplayBloodGlucose()) add("blood_glucose")
            // Dry weight needs both the flag and the allowed set. With allowedFields {"gfr",
            // "weight"} and includeDryWeight true, the result is ["gfr", "weight"].
            if (includeDryWeight && shouldDisplayDryWeight()) add("dry_weight")
        }.toTypedArray()

    companion object {
        fun newInstance(application: TransplantApplication): MeasurementFieldsUtils {
            val patient = application.accountManager.patient
            // When there is no patient, an empty set is passed in, and an empty set allows every
            // measurement type rather than none.
            return MeasurementFieldsUtils(patient?.measurementFieldsSet ?: emptySet())
        }
    }
}
