/*
 * Chooses which manual data-entry items to offer for clinic readings, based on the conditions
 * stored on the signed-in account. loadConfig reads the conditions through the application's
 * account manager and walks a fixed priority chain of condition slugs. It copies the first
 * matching preset into a new ArrayList. Only one preset is used even when the account lists
 * several conditions, and an account with none of the known slugs gets an empty list. storeConfig
 * does nothing, so these items cannot be changed at run time.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class AddClinicDataManuallyConfigLoader : UxServiceConfigLoader<List<String>> {
    /**
     * Preset item keys per condition, returned in the order written here. They are mutable
     * ArrayLists shared by every instance, so loadConfig copies them instead of handing them out.
     */
    companion object {
        /**
         * Eleven keys. lung-transplant is tested first in loadConfig, so this list wins whenever
         * that slug is present, whatever else the account has.
         */
        private val lungTransplantConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_fev_1",
            "add_data_fef_25_75",
            "add_data_fvc",
            "add_data_haemoglobin",
            "add_data_cni",
            "add_data_pulse_ox",
            "add_data_temperature",
            "add_data_blood_glucose"
        )
        /**
         * Reached only when none of lung-transplant, vasculitis or prostate-cancer is present,
         * because those slugs are tested earlier in the chain.
         */
        private val kidneyTransplantConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_creatinine",
            "add_data_haemoglobin",
            "add_data_cni",
            "add_data_white_blood_cells",
            "add_data_pulse_ox",
            "add_data_temperature"
        )
        private val vasculitisConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_haemoglobin",
            "add_data_white_blood_cells",
            "add_data_pulse_ox",
            "add_data_temperature",
            "add_data_esr",
            "add_data_crp"
        )
        private val prostateCancerConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_psa",
            "add_data_haemoglobin",
            "add_data_white_blood_cells",
            "add_data_pulse_ox",
            "add_data_temperature"
        )
        private val ipfConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_fvc",
            "add_data_pulse_ox",
            "add_data_oxygen_rate",
            "add_data_temperature"
        )
        /**
         * The only preset here with add_data_dry_weight and add_data_phosphate.
         */
        private val haemodialysisConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_dry_weight",
            "add_data_heart_rate",
            "add_data_haemoglobin",
            "add_data_white_blood_cells",
            "add_data_pulse_ox",
            "add_data_temperature",
            "add_data_phosphate"
        )
        /**
         * Shortest preset apart from covid-19. Here heart rate comes before weight, unlike the
         * other presets, so the returned order differs.
         */
        private val hypertensionConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_heart_rate",
            "add_data_weight",
            "add_data_pulse_ox"
        )
        private val cysticFibrosisConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_fev_1",
            "add_data_fvc",
            "add_data_fev1_fvc",
            "add_data_pulse_ox",
            "add_data_oxygen_rate",
            "add_data_temperature"
        )
        private val asthmaConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_pef",
            "add_data_fev_1",
            "add_data_fvc",
            "add_data_fev1_fvc",
            "add_data_pulse_ox",
            "add_data_oxygen_rate",
            "add_data_temperature"
        )
        private val copdConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_fev_1",
            "add_data_fvc",
            "add_data_fev1_fvc",
            "add_data_pulse_ox",
            "add_data_oxygen_rate",
            "add_data_temperature"
        )
        /**
         * Tested last, so an account that has covid-19 together with any other known slug gets the
         * other condition's preset instead.
         */
        private val covid19Config = arrayListOf(
            "add_data_pulse_ox",
            "add_data_temperature",
            "add_data_heart_rate"
        )
    }

    /**
     * context.applicationContext must be a TransplantApplication, or the cast throws
     * ClassCastException. Example: conditions ["copd", "asthma"] return asthmaConfig's ten keys,
     * because asthma is tested before copd.
     */
    override fun loadConfig(context: Context): List<String> {
        val transplantApplication = context.applicationContext as TransplantApplication
        val accountManager = transplantApplication.accountManager
        val conditions = accountManager.getConditions()
        // A new list on each call, so callers can edit the result without altering the shared
        // presets.
        val list = ArrayList<String>()
        // The order of these checks is the priority order when the account has more than one
        // condition.
        if (conditions.contains("lung-transplant")) {
            list.addAll(lungTransplantConfig)
        } else if (conditions.contains("vasculitis")) {
            list.addAll(vasculitisConfig)
        } else if (conditions.contains("prostate-cancer")) {
            list.addAll(prostateCancerConfig)
        } else if (conditions.contains("kidney-transplant")) {
            list.addAll(kidneyTransplantConfig)
        } else if (conditions.contains("ipf")) {
            list.addAll(ipfConfig)
        } else if (conditions.contains("haemodialysis")) {
            list.addAll(haemodialysisConfig)
        } else if (conditions.contains("hypertension")) {
            list.addAll(hypertensionConfig)
        } else if (conditions.contains("cystic-fibrosis")) {
            list.addAll(cysticFibrosisConfig)
        } else if (conditions.contains("asthma")) {
            list.addAll(asthmaConfig)
        } else if (conditions.contains("copd")) {
            list.addAll(copdConfig)
        } else if (conditions.contains("covid-19")) {
            list.addAll(covid19Config)
        }
        // Empty when no known slug matches, because there is no default preset.
        return list
    }

    /**
     * No-op: clinic items come only from the presets, so any config passed in is dropped.
     */
    override fun storeConfig(
        context: Context,
        config: List<String>
    ) {
        // Unsupported
    }
}
