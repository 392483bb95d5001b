/*
 * Produces the measurement field names to request for the patient. loadConfig starts from every
 * known field, or from the patient's measurement field set when that is non-null and non-empty. It
 * then removes condition-specific fields that the patient's conditions do not include and returns
 * a de-duplicated array. storeConfig does nothing, so each load starts from account state.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class MyDataRequestFieldsConfigLoader : UxServiceConfigLoader<Array<String>> {

    override fun storeConfig(context: Context, config: Array<String>) {

    }

    override fun loadConfig(context: Context): Array<String> {
        val application = context.applicationContext as TransplantApplication
        val conditions = application.accountManager.conditions
        val contactFieldsSet = application.accountManager.patient.measurementFieldsSet
        val friend = application.accountManager.isFriend
        // A var so the patient's set can replace the full list; toMutableList makes a copy the
        // removals can edit without touching allAvailableFields.
        var fieldToBeRequested = allAvailableFields.toMutableList()
        if (contactFieldsSet != null && contactFieldsSet.isNotEmpty()) {
            fieldToBeRequested = contactFieldsSet.toMutableList()
        }

        // The filters also apply to the patient's own set, so a listed sputum_volume is dropped
        // for a patient without cystic-fibrosis.
        if (!conditions.contains("cystic-fibrosis")) fieldToBeRequested.removeAll(
            listOf(
                "sputum_volume",
                "percent_predicted_fvc",
                "percent_predicted_fev1"
            )
        )
        if (!conditions.contains("covid-19")) fieldToBeRequested.removeAll(
            listOf(
                "breathlessness",
                "diarrhoea"
            )
        )
        if (!conditions.contains("asthma")) fieldToBeRequested.removeAll(listOf("pef"))
        // dry_weight stays if the patient has haemodialysis or isFriend is true; a friend account
        // without haemodialysis still keeps it.
        if (!conditions.contains("haemodialysis") && !friend) {
            fieldToBeRequested.remove("dry_weight")
        }
        // allAvailableFields has no repeats, so distinct() only changes a result taken from the
        // patient's set.
        return fieldToBeRequested.distinct().toTypedArray()
    }

    companion object {
        private val allAvailableFields = arrayListOf(
            "gfr",
            "creatinine",
            "bp_systolic",
            "bp_diastolic",
            "weight",
            "cni_trough",
            "fvc",
            "pulse_ox",
            "dyspnea",
            "breathlessness",
            "phosphate",
            "pef",
            "fev1",
            "fev1_fvc",
            "fev25_75",
            "dry_weight",
            "hemoglobin",
            "white_cells",
            "temperature",
            "heart_rate",
            "oxygen_rate",
            "esr",
            "psa",
            "crp",
            "blood_glucose",
            "sputum_volume",
            "diarrhoea",
            "percent_predicted_fvc",
            "percent_predicted_fev1"
        )
    }
}
