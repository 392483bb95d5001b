/*
 * Chooses which measurement unit types to offer a patient, based on the conditions held by the
 * application's account manager. loadConfig walks a fixed chain of condition checks, copies the
 * single matching list from the companion object into a new list and returns it. The companion
 * lists are built once and shared by every call, so the copy step is what keeps callers from
 * changing them. Several conditions have identical lists, so the chain order only matters between
 * conditions whose lists differ.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context
import com.dorlezo.transplantbuddy.TransplantApplication

class UnitPreferencesConfigLoader: UxServiceConfigLoader<List<String>> {

    override fun storeConfig(context: Context, config: List<String>) {

    }

    /**
     * Returns at most one condition's list and never a merge: for conditions ["hypertension",
     * "covid-19"] the hypertension branch is reached first, so the result is weight, temperature
     * and distance, and covid-19 adds nothing.
     */
    override fun loadConfig(context: Context): List<String> {
        // Requires the application context to be a TransplantApplication; any other Application
        // class makes this cast throw ClassCastException.
        val conditions = (context.applicationContext as TransplantApplication).accountManager.conditions
        // A new list on each call; addAll copies the elements, so a caller that changes the
        // returned list leaves the shared companion lists untouched.
        val uxServicePreferences = ArrayList<String>()

        // The first match wins, and this order differs from the zalsaren loader. Here
        // lung-transplant is checked before ipf, so a patient with both gets the lung-transplant
        // units. covid-19 is checked last, so it applies only when no other listed condition
        // matches. With no match the result is an empty list.
        if (conditions.contains("lung-transplant")) {
            uxServicePreferences.addAll(lungTransplantConfig)
        } else if (conditions.contains("vasculitis")) {
            uxServicePreferences.addAll(vasculitisConfig)
        } else if (conditions.contains("prostate-cancer")) {
            uxServicePreferences.addAll(prostateCancerConfig)
        } else if (conditions.contains("kidney-transplant")) {
            uxServicePreferences.addAll(kidneyTransplantConfig)
        } else if (conditions.contains("ipf")) {
            uxServicePreferences.addAll(ipfConfig)
        } else if (conditions.contains("haemodialysis")) {
            uxServicePreferences.addAll(haemodialysisConfig)
        } else if (conditions.contains("hypertension")) {
            uxServicePreferences.addAll(hypertensionConfig)
        } else if (conditions.contains("cystic-fibrosis")) {
            uxServicePreferences.addAll(cysticFibrosisConfig)
        } else if (conditions.contains("asthma")) {
            uxServicePreferences.addAll(asthmaConfig)
        } else if (conditions.contains("copd")) {
            uxServicePreferences.addAll(copdConfig)
        } else if (conditions.contains("covid-19")) {
            uxServicePreferences.addAll(covid19Config)
        }

        // Typed as List<String>, but it is still the mutable ArrayList built above.
        return uxServicePreferences
    }

    /**
     * Fixed unit-type keys for each condition, held as private mutable ArrayLists; only loadConfig
     * reads them, and it never modifies them.
     */
    companion object {
        /**
         * The only list with unit_type_creatinine.
         */
        private val kidneyTransplantConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_creatinine")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        /**
         * The only list with unit_type_blood_glucose.
         */
        private val lungTransplantConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_blood_glucose")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        private val vasculitisConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        private val prostateCancerConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        private val ipfConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_height")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        /**
         * The only list with unit_type_phosphate.
         */
        private val haemodialysisConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_temperature")
            add("unit_type_distance")
            add("unit_type_phosphate")
        }
        private val hypertensionConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        private val cysticFibrosisConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_height")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        /**
         * The only list without unit_type_weight, so a patient whose only listed condition is
         * covid-19 is offered just temperature and distance.
         */
        private val covid19Config = arrayListOf<String>().apply {
            add("unit_type_temperature")
            add("unit_type_distance")
        }
        /**
         * The only list that adds unit_type_flow_rate.
         */
        private val asthmaConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_height")
            add("unit_type_temperature")
            add("unit_type_distance")
            add("unit_type_flow_rate")
        }
        private val copdConfig = arrayListOf<String>().apply {
            add("unit_type_weight")
            add("unit_type_height")
            add("unit_type_temperature")
            add("unit_type_distance")
        }
    }
}
