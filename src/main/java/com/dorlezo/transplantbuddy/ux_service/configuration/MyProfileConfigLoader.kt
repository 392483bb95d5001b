/*
 * Lists the profile field identifiers shown for the patient: a fixed set of about-me fields
 * followed by one condition-specific group. loadConfig reads the condition list from the account
 * manager and walks an if/else chain. It appends the group of the first matching condition, or the
 * generic diagnosis fields when none match. storeConfig is empty, so the list is rebuilt on every
 * load.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class MyProfileConfigLoader : UxServiceConfigLoader<List<String>> {
    override fun storeConfig(context: Context, config: List<String>) {

    }

    override fun loadConfig(context: Context): List<String> {
        val application = context.applicationContext as TransplantApplication
        val conditions = application.accountManager.conditions
        // A copy, so appending never alters the shared defaultAboutMeConfig list.
        val myProfileFields = defaultAboutMeConfig.toMutableList()
        // The chain order differs from HomeFeedConfigLoader. With ipf plus lung-transplant this
        // picks lungTransplantConfig, while the home feed uses its ipf list. With ipf plus
        // vasculitis this picks vasculitisConfig, while the home feed again uses ipf.
        if (conditions.contains("lung-transplant")) {
            myProfileFields.addAll(lungTransplantConfig)
        } else if (conditions.contains("vasculitis")) {
            myProfileFields.addAll(vasculitisConfig)
        } else if (conditions.contains("prostate-cancer")) {
            myProfileFields.addAll(prostateCancerConfig)
        } else if (conditions.contains("kidney-transplant")) {
            myProfileFields.addAll(kidneyTransplantConfig)
        } else if (conditions.contains("ipf")) {
            myProfileFields.addAll(ipfConfig)
        } else if (conditions.contains("haemodialysis")) {
            myProfileFields.addAll(haemodialysisConfig)
        } else if (conditions.contains("cystic-fibrosis")) {
            myProfileFields.addAll(cysticFibrosisConfig)
        } else if (conditions.contains("covid-19")) {
            myProfileFields.addAll(covid19Config)
        } else if (conditions.contains("asthma")) {
            myProfileFields.addAll(asthmaConfig)
        } else if (conditions.contains("copd")) {
            myProfileFields.addAll(copdConfig)
        } else {
            // Reached for conditions not tested above, such as dystonia or hypertension, and for
            // an empty condition list.
            myProfileFields.addAll(defaultAboutMyConditionConfig)
        }
        // Returned without distinct(); no condition group shares an entry with
        // defaultAboutMeConfig, so no repeats arise.
        return myProfileFields
    }

    companion object {
        private val defaultAboutMeConfig = arrayListOf(
            "my_profile_name",
            "my_profile_email",
            "my_profile_gender",
            "my_profile_date_of_birth",
            "my_profile_country",
            "my_profile_smoking_status")

        private val defaultAboutMyConditionConfig = arrayListOf(
            "my_profile_date_of_diagnosis",
            "my_profile_state_of_diagnosis",
            "my_profile_treatment_start_date")

        private val lungTransplantConfig = arrayListOf(
            "my_profile_ethnicity",
            "my_profile_transplant_date")

        private val kidneyTransplantConfig = arrayListOf(
            "my_profile_ethnicity",
            "my_profile_transplant_date",
            "my_profile_transplant_number",
            "my_profile_transplant_donor_type")

        private val vasculitisConfig = arrayListOf(
            "my_profile_condition_sub_type",
            "my_profile_date_of_diagnosis",
            "my_profile_state_of_diagnosis",
            "my_profile_treatment_start_date")

        private val prostateCancerConfig = arrayListOf(
            "my_profile_date_of_diagnosis",
            "my_profile_state_of_diagnosis",
            "my_profile_treatment_start_date",
            "my_profile_treatment_type")

        private val ipfConfig = arrayListOf(
            "my_profile_ethnicity",
            "my_profile_height",
            "my_profile_date_of_diagnosis",
            "my_profile_state_of_diagnosis",
            "my_profile_treatment_start_date")

        private val haemodialysisConfig = arrayListOf(
            "my_profile_ethnicity",
            "my_profile_dialysis_days",
            "my_profile_dialysis_time",
            "my_profile_dry_weight",
            "my_profile_dialysis_start_date")

        /**
         * Refers to the same list object as ipfConfig, so ipf and cystic-fibrosis patients get
         * identical profile fields, and a change to one list changes both.
         */
        private val cysticFibrosisConfig = ipfConfig
        /**
         * Adds vaping, telephone and first-symptom fields next to the diagnosis date, with no
         * state of diagnosis or treatment start date.
         */
        private val covid19Config = arrayListOf(
            "my_profile_vape_status",
            "my_profile_telephone_number",
            "my_profile_telephone_number_status",
            "my_profile_date_of_first_symptoms",
            "my_profile_date_of_diagnosis")

        private val asthmaConfig = arrayListOf(
            "my_profile_height",
            "my_profile_date_of_diagnosis",
            "my_profile_state_of_diagnosis",
            "my_profile_treatment_start_date")

        /**
         * Same contents as asthmaConfig, held as a separate list.
         */
        private val copdConfig = arrayListOf(
            "my_profile_height",
            "my_profile_date_of_diagnosis",
            "my_profile_state_of_diagnosis",
            "my_profile_treatment_start_date")
    }
}
