/*
 * Chooses which manual data-entry items to offer for readings taken at home, based on the
 * conditions on the signed-in account. loadConfig reads the conditions through the application's
 * account manager, picks the first matching slug in a fixed priority chain and copies that preset
 * into a new ArrayList. Compared with the clinic loader, most presets here are shorter, and cystic
 * fibrosis gains add_data_sputum_volume. Accounts with no known slug get an empty list, and
 * storeConfig ignores its input.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class AddHomeDataManuallyConfigLoader : UxServiceConfigLoader<List<String>> {
    /**
     * Shared mutable presets, copied by loadConfig so that callers cannot change them through the
     * returned list.
     */
    companion object {
        /**
         * Ten keys: the clinic lung-transplant list without add_data_haemoglobin. It wins over
         * every other condition because it is tested first.
         */
        private val lungTransplantConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_fev_1",
            "add_data_fef_25_75",
            "add_data_fvc",
            "add_data_cni",
            "add_data_pulse_ox",
            "add_data_temperature",
            "add_data_blood_glucose"
        )
        /**
         * The kidney-transplant, vasculitis and prostate-cancer presets are the same five-key
         * list, so which of these three slugs matches first does not change the result.
         */
        private val kidneyTransplantConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_pulse_ox",
            "add_data_temperature"
        )
        private val vasculitisConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_pulse_ox",
            "add_data_temperature"
        )
        private val prostateCancerConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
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
         * Keeps add_data_dry_weight but drops the haemoglobin, white-blood-cell and phosphate keys
         * that the clinic version has.
         */
        private val haemodialysisConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_dry_weight",
            "add_data_heart_rate",
            "add_data_pulse_ox",
            "add_data_temperature"
        )
        private val hypertensionConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_heart_rate",
            "add_data_weight",
            "add_data_pulse_ox"
        )
        /**
         * The only preset with add_data_sputum_volume, placed between pulse ox and oxygen rate.
         */
        private val cysticFibrosisConfig = arrayListOf(
            "add_data_blood_pressure",
            "add_data_weight",
            "add_data_heart_rate",
            "add_data_fev_1",
            "add_data_fvc",
            "add_data_fev1_fvc",
            "add_data_pulse_ox",
            "add_data_sputum_volume",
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
         * Lowest priority in the chain: it is used only when no other known slug is present.
         */
        private val covid19Config = arrayListOf(
            "add_data_pulse_ox",
            "add_data_temperature",
            "add_data_heart_rate"
        )
    }

    /**
     * The cast requires a TransplantApplication. Example: conditions ["haemodialysis",
     * "hypertension"] return the six haemodialysis keys, because haemodialysis is tested before
     * hypertension.
     */
    override fun loadConfig(context: Context): List<String> {
        val transplantApplication = context.applicationContext as TransplantApplication
        val accountManager = transplantApplication.accountManager
        val conditions = accountManager.getConditions()
        // A fresh list on each call keeps the companion presets unchanged.
        val list = ArrayList<String>()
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

        // Empty when no known slug matches.
        return list
    }

    /**
     * No-op: home items come only from the presets.
     */
    override fun storeConfig(
        context: Context,
        config: List<String>
    ) {
        // Unsupported
    }
}
