/*
 * Converts a measurement key into the matching key of the add-data UX config, so that
 * AddRestDataFragment can drop inputs that were already sent.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow

class MeasurementKeyToUxServiceKeyMapper {
  companion object {
    /**
     * The three blood pressure keys share one config key because a single input covers them; any
     * key not listed returns an empty string.
     */
    fun map(measurementKey: String): String {
      return when (measurementKey) {
        "blood_glucose" -> "add_data_blood_glucose"
        "oxygen_rate" -> "add_data_oxygen_rate"
        "hemoglobin" -> "add_data_haemoglobin"
        "phosphate" -> "add_data_phosphate"
        "weight" -> "add_data_weight"
        "white_cells" -> "add_data_white_blood_cells"
        "dry_weight" -> "add_data_dry_weight"
        "bp_diastolic", "bp_systolic", "bp" -> "add_data_blood_pressure"
        "crp" -> "add_data_crp"
        "esr" -> "add_data_esr"
        "fvc" -> "add_data_fvc"
        "pef" -> "add_data_pef"
        "psa" -> "add_data_psa"
        "fev1" -> "add_data_fev_1"
        "fev25_75" -> "add_data_fef_25_75"
        "fev1_fvc" -> "add_data_fev1_fvc"
        "temperature" -> "add_data_temperature"
        "cni_trough" -> "add_data_cni"
        "creatinine" -> "add_data_creatinine"
        "pulse_ox" -> "add_data_pulse_ox"
        "heart_rate" -> "add_data_heart_rate"
        else -> ""
      }
    }
  }
}
