/*
 * Builds the ordered list of home-feed card identifiers for the signed-in patient from account
 * state. loadConfig reads the condition list and the patient's measurement field set from the
 * application's account manager. It starts from the appointments card and may put the air-quality
 * card first. It then adds cards from the patient's own measurement fields or, when that set is
 * null or empty, from the first matching per-condition list in the companion object. A shared tail
 * is appended unless covid-19 is listed, and duplicates are dropped, keeping each card's first
 * position.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class HomeFeedConfigLoader : UxServiceConfigLoader<List<String>> {

    /**
     * Empty body, so any config passed in is discarded and the next load derives the feed from
     * account state again.
     */
    override fun storeConfig(context: Context, config: List<String>) {

    }

    override fun loadConfig(context: Context): List<String> {
        // The cast assumes the application object is a TransplantApplication; any other
        // application class makes this throw ClassCastException.
        val application = context.applicationContext as TransplantApplication
        val conditions = application.accountManager.conditions
        // Holds the patient's measurement field names, which are looked up as keys of
        // cmsToHomeFeedFieldNameMap below.
        val contactFieldsSet = application.accountManager.patient.measurementFieldsSet
        // Works on a copy so the adds and removeAll calls below never change the shared companion
        // list.
        val HomeFeedFields = defaultMyProfileStart.toMutableList()
        val airQuality = AirQualityConfigLoader().loadConfig(context)
        // Index 0 puts air quality ahead of appointments; the covid-19 and dystonia branches
        // remove only appointments, so this card stays first there too.
        if(airQuality) HomeFeedFields.add(0, "home_feed_air_quality")
        // A non-empty per-patient field set replaces the condition lists entirely; fields are
        // added in the set's iteration order.
        if (contactFieldsSet != null && contactFieldsSet.isNotEmpty()) {
            contactFieldsSet.forEach { i ->
                val addField = cmsToHomeFeedFieldNameMap[i]
                // Names without a mapping, such as psa or percent_predicted_fvc, are skipped;
                // bp_systolic and bp_diastolic both map to the blood pressure card, and the repeat
                // is removed by distinct() at the end.
                addField?.let { HomeFeedFields.add(it) }
            }
        } else {
            // Only the first matching branch runs, so a patient with several conditions gets the
            // earliest one's list; for example ipf plus asthma yields ipfConfig alone.
            when {
                conditions.contains("ipf") -> HomeFeedFields.addAll(ipfConfig)
                conditions.contains("lung-transplant") -> HomeFeedFields.addAll(lungTransplantConfig)
                conditions.contains("kidney-transplant") -> HomeFeedFields.addAll(kidneyTransplantConfig)
                conditions.contains("haemodialysis") -> HomeFeedFields.addAll(haemodialysisConfig)
                conditions.contains("prostate-cancer") -> HomeFeedFields.addAll(prostateCancerConfig)
                conditions.contains("vasculitis") -> HomeFeedFields.addAll(vasculitisConfig)
                conditions.contains("hypertension") -> HomeFeedFields.addAll(hypertensionConfig)
                conditions.contains("cystic-fibrosis") -> HomeFeedFields.addAll(cysticFibrosisConfig)
                conditions.contains("asthma") -> HomeFeedFields.addAll(asthmaConfig)
                conditions.contains("copd") -> HomeFeedFields.addAll(copdConfig)
                conditions.contains("covid-19") -> {
                    HomeFeedFields.addAll(covid19Config)
                    // removeAll drops every home_feed_appointments entry, so the covid-19 feed
                    // begins with air quality, if enabled, then covid19Config.
                    HomeFeedFields.removeAll(defaultMyProfileStart)
                }
                conditions.contains("dystonia") -> {
                    HomeFeedFields.addAll(dystoniaConfig)
                    // Same removal for dystonia, but unlike covid-19 the tail is still appended
                    // below.
                    HomeFeedFields.removeAll(defaultMyProfileStart)
                }
                else -> HomeFeedFields.addAll(defaultMyProfileFields)
            }
        }
        // Tested apart from the when, so the tail is skipped for any covid-19 patient, even one
        // whose cards came from the measurement field set.
        if(!conditions.contains("covid-19")) {
            HomeFeedFields.addAll(defaultMyProfileEnd)
        }
        // distinct() keeps first occurrences; for cystic-fibrosis the result is appointments then
        // cysticFibrosisConfig, because every tail card is already in that list. The ArrayList
        // wrap returns a fresh list.
        return ArrayList(HomeFeedFields.distinct())
    }

    companion object {
        /**
         * Leading card for most feeds, and also the list removed for covid-19 and dystonia.
         */
        private val defaultMyProfileStart = arrayListOf(
            "home_feed_appointments")

        /**
         * Used only when no measurement field set exists and no condition branch matches,
         * including an empty condition list.
         */
        private val defaultMyProfileFields = arrayListOf(
            "home_feed_weight",
            "home_feed_blood_pressure"
        )

        /**
         * Appended after the middle cards for every patient without covid-19; entries already
         * present keep their earlier position.
         */
        private val defaultMyProfileEnd = arrayListOf(
            "home_feed_fitness_summary",
            "home_feed_compliance",
            "home_feed_medication",
            "home_feed_articles")

        private val vasculitisConfig = arrayListOf(
            "home_feed_weight",
            "home_feed_blood_pressure",
            "home_feed_pulse_ox",
            "home_feed_temperature",
            "home_feed_haemoglobin")

        private val kidneyTransplantConfig = arrayListOf(
            "home_feed_blood_pressure",
            "home_feed_cni_trough",
            "home_feed_creatinine",
            "home_feed_kidney_function",
            "home_feed_haemoglobin",
            "home_feed_white_cells",
            "home_feed_weight",
            "home_feed_temperature",
            "home_feed_pulse_ox")

        private val prostateCancerConfig = arrayListOf(
            "home_feed_psa",
            "home_feed_blood_pressure")

        private val ipfConfig = arrayListOf(
            "home_feed_fvc",
            "home_feed_fev_1",
            "home_feed_dyspnea",
            "home_feed_pulse_ox",
            "home_feed_temperature",
            "home_feed_blood_pressure",
            "home_feed_heart_rate",
            "home_feed_haemoglobin",
            "home_feed_weight")

        private val hypertensionConfig = arrayListOf(
            "home_feed_weight",
            "home_feed_blood_pressure",
            "home_feed_pulse_ox",
            "home_feed_temperature")

        private val haemodialysisConfig = arrayListOf(
            "home_feed_haemodialysis",
            "home_feed_weight",
            "home_feed_blood_pressure",
            "home_feed_phosphate",
            "home_feed_pulse_ox",
            "home_feed_temperature",
            "home_feed_haemoglobin")

        private val lungTransplantConfig = arrayListOf(
            "home_feed_fev_1",
            "home_feed_fev_25_75",
            "home_feed_fvc",
            "home_feed_dyspnea",
            "home_feed_pulse_ox",
            "home_feed_temperature",
            "home_feed_weight",
            "home_feed_blood_pressure",
            "home_feed_haemoglobin",
            "home_feed_blood_glucose",
            "home_feed_cni_trough")

        private val cysticFibrosisConfig = arrayListOf(
            "home_feed_medication",
            "home_feed_compliance",
            "home_feed_fev_1",
            "home_feed_fvc",
            "home_feed_percent_predicted_fev1",
            "home_feed_percent_predicted_fvc",
            "home_feed_pulse_ox",
            "home_feed_sputum_volume",
            "home_feed_weight",
            "home_feed_fitness_summary",
            "home_feed_articles")

        private val asthmaConfig = arrayListOf(
            "home_feed_medication",
            "home_feed_pef",
            "home_feed_fev_1",
            "home_feed_fev_1_fvc",
            "home_feed_pulse_ox",
            "home_feed_heart_rate",
            "home_feed_weight",
            "home_feed_fitness_summary",
            "home_feed_articles")

        private val copdConfig = arrayListOf(
            "home_feed_medication",
            "home_feed_fev_1",
            "home_feed_fev_1_fvc",
            "home_feed_pulse_ox",
            "home_feed_heart_rate",
            "home_feed_weight",
            "home_feed_fitness_summary",
            "home_feed_articles")

        /**
         * Appended without the tail, so it carries its own medication and articles cards.
         */
        private val covid19Config = arrayListOf(
            "home_feed_measurement_flow",
            "home_feed_pulse_ox",
            "home_feed_temperature",
            "home_feed_breathlessness",
            "home_feed_diarrhoea",
            "home_feed_medication",
            "home_feed_articles")

        /**
         * With appointments removed, a dystonia feed is this card, preceded by air quality when
         * enabled, then the tail.
         */
        private val dystoniaConfig = arrayListOf(
            "home_feed_symptom_scores"
        )

        // Maps patient measurement field names to their home feed card names
        private val cmsToHomeFeedFieldNameMap = mapOf(
            "gfr" to "home_feed_kidney_function",
            "creatinine" to "home_feed_creatinine",
            "bp_systolic" to "home_feed_blood_pressure",
            "bp_diastolic" to "home_feed_blood_pressure",
            "weight" to "home_feed_weight",
            "cni_trough" to "home_feed_cni_trough",
            "fvc" to "home_feed_fvc",
            "pulse_ox" to "home_feed_pulse_ox",
            "dyspnea" to "home_feed_dyspnea",
            "breathlessness" to "home_feed_breathlessness",
            "phosphate" to "home_feed_phosphate",
            "pef" to "home_feed_pef",
            "fev1" to "home_feed_fev_1",
            "fev1_fvc" to "home_feed_fev_1_fvc",
            "fev25_75" to "home_feed_fev_25_75",
            "dry_weight" to "home_feed_haemodialysis",
            "hemoglobin" to "home_feed_haemoglobin",
            "white_cells" to "home_feed_white_cells",
            "temperature" to "home_feed_temperature",
            "heart_rate" to "home_feed_heart_rate",
            "oxygen_rate" to "home_feed_oxygen_flow",
            "esr" to "home_feed_esr",
            "crp" to "home_feed_crp",
            "blood_glucose" to "home_feed_blood_glucose",
            "sputum_volume" to "home_feed_sputum_volume"
        )
    }
}
