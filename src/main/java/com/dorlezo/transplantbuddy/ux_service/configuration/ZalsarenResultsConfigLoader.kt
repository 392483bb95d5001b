/*
 * Chooses which home_feed_ result keys to show a patient, first by condition and then by the
 * measurement fields set on the patient. loadConfig picks a single condition list from the
 * companion object, removes any key whose field is absent from measurementFieldsSet, and returns a
 * de-duplicated copy. The conditions and the patient both come from the application's account
 * manager on each call, so the cast to TransplantApplication must succeed.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context
import com.dorlezo.transplantbuddy.TransplantApplication

class ZalsarenResultsConfigLoader: UxServiceConfigLoader<List<String>> {
    override fun storeConfig(context: Context, config: List<String>) {

    }

    companion object {
        private val lungTransplantConfig = arrayListOf<String>().apply {
            add("home_feed_fev_1")
            add("home_feed_fvc")
            add("home_feed_fev_25_75")
        }
        private val ipfConfig = arrayListOf<String>().apply {
            add("home_feed_fvc")
        }
        private val cysticFibrosisConfig = arrayListOf<String>().apply {
            add("home_feed_percent_predicted_fev1")
            add("home_feed_percent_predicted_fvc")
        }
        private val asthmaConfig = arrayListOf<String>().apply {
            add("home_feed_fev_1")
            add("home_feed_fev_1_fvc")
        }
        private val copdConfig = arrayListOf<String>().apply {
            add("home_feed_fev_1")
            add("home_feed_fev_1_fvc")
        }
    }

    override fun loadConfig(context: Context): List<String> {
        val conditions = (context.applicationContext as TransplantApplication).accountManager.conditions
        val uxServicePreferences = ArrayList<String>()

        val isConfiguredZalsarenFields = (context.applicationContext as TransplantApplication)
            .accountManager.patient.measurementFieldsSet

        // ipf is checked before lung-transplant here, so a patient with both gets only
        // home_feed_fvc; a condition with no list here, such as kidney-transplant, leaves the list
        // empty.
        if (conditions.contains("ipf")) {
            uxServicePreferences.addAll(ipfConfig)
        } else if (conditions.contains("lung-transplant")) {
            uxServicePreferences.addAll(lungTransplantConfig)
        } else if (conditions.contains("cystic-fibrosis")) {
            uxServicePreferences.addAll(cysticFibrosisConfig)
        } else if (conditions.contains("asthma")) {
            uxServicePreferences.addAll(asthmaConfig)
        } else if (conditions.contains("copd")) {
            uxServicePreferences.addAll(copdConfig)
        }

        // Drop results the patient has no measurement field for
        if (!isConfiguredZalsarenFields.isNullOrEmpty()) {
            // A null or empty field set skips all filtering and keeps the condition list whole.
            // Example: lung-transplant with fields holding only fev1 starts as fev_1, fvc,
            // fev_25_75 and ends as just home_feed_fev_1.
            if (!isConfiguredZalsarenFields.contains("fvc")) {
                uxServicePreferences.remove("home_feed_fvc")
            }
            if (!isConfiguredZalsarenFields.contains("fev1")) {
                uxServicePreferences.remove("home_feed_fev_1")
            }
            if (!isConfiguredZalsarenFields.contains("fev25_75")) {
                uxServicePreferences.remove("home_feed_fev_25_75")
            }
            if (!isConfiguredZalsarenFields.contains("percent_predicted_fev1")) {
                uxServicePreferences.remove("home_feed_percent_predicted_fev1")
            }
            if (!isConfiguredZalsarenFields.contains("percent_predicted_fvc")) {
                uxServicePreferences.remove("home_feed_percent_predicted_fvc")
            }
        }

        // distinct keeps the first occurrence of each key in its original order, and the result is
        // wrapped in a new ArrayList.
        return ArrayList(uxServicePreferences.distinct())
    }
}
