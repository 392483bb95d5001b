/*
 * Builds the ordered list of home-screen cards from a HomeFeed, choosing and ordering them by a
 * list of string keys loaded through HomeFeedConfigLoader. createCards walks that key list; each
 * recognised key either copies items straight from the feed or calls a private builder that turns
 * feed data into one card, and unrecognised keys add nothing. Most measurement builders follow one
 * pattern: take index 0 as the current entry, compute a trend as its difference from index 1 when
 * a second entry exists, and wrap title, text, icon, tag and launch Intent in a MyDataSummaryCard.
 * The activity supplies string and colour resources, unit choices from shared preferences, and the
 * Context for each Intent. Some builders skip their card when there is no data, while others still
 * add it with EMPTY_CELL_PLACEHOLDER as the text.
 */
package com.dorlezo.transplantbuddy.home

import android.content.Intent
import androidx.core.content.ContextCompat
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.HomeFeed
import com.dorlezo.transplantbuddy.home.card_view.items.AirQualityCard
import com.dorlezo.transplantbuddy.home.card_view.items.DialysisCard
import com.dorlezo.transplantbuddy.home.card_view.items.FitnessCard
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem
import com.dorlezo.transplantbuddy.home.card_view.items.LocationPermissionRequestCard
import com.dorlezo.transplantbuddy.home.card_view.items.MeasurementFlowCard
import com.dorlezo.transplantbuddy.home.card_view.items.MedicationCardItem
import com.dorlezo.transplantbuddy.home.card_view.items.MyDataSummaryCard
import com.dorlezo.transplantbuddy.home.card_view.items.WarnCard
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity
import com.dorlezo.transplantbuddy.my_data.add_ranged_data.AddRangedDataActivity
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity
import com.dorlezo.transplantbuddy.my_data.spirometer.SpirometerActivity
import com.dorlezo.transplantbuddy.utils.UnitUtils
import com.dorlezo.transplantbuddy.ux_service.configuration.HomeFeedConfigLoader
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader

/**
 * Each createCards call reloads the key list and returns a new list, so calling it again builds
 * the cards afresh instead of adding to an earlier result.
 */
class HomeCardsFactory(private val activity: BaseActivity, private val homeFeed: HomeFeed) {
    /**
     * Declared by the loader interface, so a different loader implementation changes which keys
     * are seen and in what order.
     */
    private val homeFeedConfigLoader: UxServiceConfigLoader<List<String>> = HomeFeedConfigLoader()

    /**
     * The result follows the key order exactly: a key listed twice yields its card twice, an empty
     * key list yields an empty list, and keys not matched below are ignored.
     */
    fun createCards(): ArrayList<HomeCardItem> {
        // Despite the variable name, this is an ordered List<String> of card keys, not a map.
        val homeFeedMap = homeFeedConfigLoader.loadConfig(activity)
        val homeCards = ArrayList<HomeCardItem>()
        for (card in homeFeedMap) {
            // The when has no else branch, so unknown keys fall through silently. Appointments and
            // articles are added as the feed holds them, and the medication card is always added
            // with whatever schedules the feed holds.
            when (card) {
                "home_feed_appointments" -> homeCards.addAll(homeFeed.appointments)
                "home_feed_fitness_summary" -> addFitnessSummaryCard(homeCards)
                "home_feed_dyspnea" -> addDyspneaCard(homeCards)
                "home_feed_compliance" -> addCompliance(homeCards)
                "home_feed_blood_pressure" -> addBloodPressureCard(homeCards)
                "home_feed_kidney_function" -> addKidneyFunction(homeCards)
                "home_feed_pulse_ox" -> addPulseOxCard(homeCards)
                "home_feed_measurement_flow" -> addMeasurementFlowCard(homeCards)
                "home_feed_location_permission" -> addLocationPermissionCard(homeCards, activity)
                "home_feed_weight" -> addWeightCard(homeCards)
                "home_feed_fvc" -> addFvcCard(homeCards)
                "home_feed_pef" -> addPefCard(homeCards)
                "home_feed_psa" -> addPsaCard(homeCards)
                "home_feed_cni_trough" -> getCniTrough(homeCards)
                "home_feed_breathlessness" -> addBreathlessnessCard(homeCards)
                "home_feed_creatinine" -> addCreatinineCard(homeCards)
                "home_feed_articles" -> homeCards.addAll(homeFeed.links)
                "home_feed_temperature" -> addTemperatureCard(homeCards)
                "home_feed_heart_rate" -> addHeartRateCard(homeCards)
                "home_feed_medication" -> homeCards.add(MedicationCardItem(homeFeed.schedules))
                "home_feed_sputum_volume" -> addSputumVolumeCard(homeCards)
                "home_feed_haemodialysis" -> addDialysisCard(homeCards)
                "home_feed_air_quality" -> addAirQuality(homeCards, activity)
                "home_feed_fev_1" -> addFev1Card(homeCards)
                "home_feed_fev_25_75" -> addFef2575Card(homeCards)
                "home_feed_fev_1_fvc" -> addFev1FvcCard(homeCards)
            }
        }
        return homeCards
    }

    /**
     * Nothing is added when the feed has no compliance item.
     */
    private fun addCompliance(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.compliance != null) {
            cards.add(homeFeed.compliance)
        }
    }

    /**
     * Needs no feed data: the card is always added and gets the activity passed in from
     * createCards, which is the same object held by the factory.
     */
    private fun addAirQuality(cards: ArrayList<HomeCardItem>, activity: BaseActivity) {
        cards.add(AirQualityCard(activity))
    }

    /**
     * Like the air-quality card, this is added whenever its key is configured, regardless of the
     * feed.
     */
    private fun addLocationPermissionCard(cards: ArrayList<HomeCardItem>, activity: BaseActivity) {
        cards.add(LocationPermissionRequestCard(activity))
    }

    private fun addDialysisCard(cards: ArrayList<HomeCardItem>) {
        // The card needs both the dialysis block and a dry weight; if either is missing no card is
        // added. A dry weight whose value is null fails with a NullPointerException at the !!
        // below.
        if (homeFeed.haemodialysis != null && homeFeed.haemodialysis!!.haemodialysisData.dryWeight != null) {
            // Extra-fluid level is dryWeight * (1 + range2); for example a dry weight of 70 and
            // range2 of 0.02 give 70 + 70 * 0.02 = 71.4.
            val extraFluidUsingValueRange2 = homeFeed.haemodialysis!!.haemodialysisData.dryWeight!!.value!!.toFloat() +
                    homeFeed.haemodialysis!!.haemodialysisData.dryWeight!!.value!!.toFloat() *
                    homeFeed.haemodialysis!!.haemodialysisData.range2.toFloat()
            // With no weight recorded, the card gets an empty time string and a weight of 0f.
            cards.add(DialysisCard(homeFeed.haemodialysis!!.haemodialysisData.nextHaemodialysis,
                    homeFeed.haemodialysis!!.haemodialysisData.lastHaemodialysis,
                    if (homeFeed.haemodialysis!!.weight != null) homeFeed.haemodialysis!!.weight!!.time else "",
                    homeFeed.haemodialysis!!.haemodialysisData.dryWeight!!.value!!,
                    if (homeFeed.haemodialysis!!.weight != null) homeFeed.haemodialysis!!.weight!!.weight else 0f,
                    extraFluidUsingValueRange2,
                    homeFeed.haemodialysis!!.feedback))
        }
    }

    /**
     * The step count, target and monthly average are passed through unchanged; only a null summary
     * suppresses the card.
     */
    private fun addFitnessSummaryCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.fitnessSummary == null) return
        val fitnessData = homeFeed.fitnessSummary!!
        val steps = fitnessData.stepCount
        val target = fitnessData.stepTarget
        val monthlyAverage = fitnessData.monthlyAverage
        // Looks up a drawable named "ic_0" by name; getIdentifier returns 0 when no such resource
        // exists. The same id is passed for both icon arguments below.
        val resourceId = activity.resources.getIdentifier("ic_" + 0, "drawable", activity.packageName)
        cards.add(FitnessCard(resourceId, steps, target, resourceId, monthlyAverage))
    }

    /**
     * No card is added when the list is null or empty, which also keeps the index 0 access below
     * in bounds.
     */
    private fun addKidneyFunction(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.kidneyFunctions == null || homeFeed.kidneyFunctions!!.isEmpty()) return
        val kidneyFunction = homeFeed.kidneyFunctions!!
        var gfrDiff: Float? = null
        // Index 0 is taken as the current reading and index 1 as the previous one; a null gfr in
        // either entry throws at the !!.
        val currentGfr = kidneyFunction[0].gfr!!
        if (kidneyFunction.size > 1) {
            // Trend is current minus previous, converted to Float: 60 now and 55 before give 5.0.
            // With only one entry the trend stays null.
            gfrDiff = (currentGfr - kidneyFunction[1].gfr!!).toFloat()
        }

        val intent = Intent(activity, AddDataActivity::class.java)
        // The displayed value comes from the feed's single kidneyFunction property, while the
        // trend is computed from the kidneyFunctions list.
        cards.add(MyDataSummaryCard(activity.getString(R.string.gfr),
                activity.getString(R.string.gfr_value, homeFeed.kidneyFunction!!.gfr),
                R.drawable.ic_gfr,
                gfrDiff,
                "kidney-function",
                intent))
    }

    /**
     * Follows the same current-versus-previous pattern as the GFR card, using the creatinines
     * list.
     */
    private fun addCreatinineCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.creatinines == null || homeFeed.creatinines!!.isEmpty()) return
        val creatinine = homeFeed.creatinines!!
        var creatinineDiff: Float? = null
        val currentCreatinine = creatinine[0].creatinine!!
        if (creatinine.size > 1) {
            // For example 1.4 now and 1.2 before give a trend of 0.2; creatinine is already a
            // Float, so no conversion is needed.
            creatinineDiff = currentCreatinine - creatinine[1].creatinine!!
        }

        val intent = Intent(activity, AddDataActivity::class.java)
        // The display string is formatted by UnitUtils using the unit stored under the
        // "creatinine" preference key, with an empty string as the default.
        cards.add(MyDataSummaryCard(activity.getString(R.string.creatinine_),
                UnitUtils.createCreatinineString(homeFeed.creatinine!!.creatinine!!, activity.transplantApplication.sharedPreferences.getString("creatinine", "")),
                R.drawable.ic_creatinine,
                creatinineDiff,
                "creatinine",
                intent))
        // When the feed has no GFR reading, a WarnCard titled with the GFR label is placed right
        // after the creatinine card.
        if (homeFeed.kidneyFunction == null) cards.add(WarnCard(activity.getString(R.string.gfr)))
    }

    /**
     * The title is a literal "PSA" rather than a string resource.
     */
    private fun addPsaCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.psa == null || homeFeed.psa!!.isEmpty()) return
        val psa = homeFeed.psa!!
        var diff: Float? = null
        // The text comes from the psa string of entry 0, while the trend uses the numeric psaFloat
        // fields; those are read only when at least two entries exist.
        if (psa.size > 1) {
            val currentValue = psa[0].psaFloat!!
            diff = currentValue - psa[1].psaFloat!!
        }
        val intent = Intent(activity, AddDataActivity::class.java)
        cards.add(MyDataSummaryCard("PSA",
                psa[0].psa,
                R.drawable.ic_psa,
                diff,
                "psa",
                intent))
    }

    /**
     * Builds the CNI trough card, using the "tacrolimus" tag and icon.
     */
    private fun getCniTrough(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.cniTroughs == null || homeFeed.cniTroughs!!.isEmpty()) return
        val cniTrough = homeFeed.cniTroughs!!
        var diff: Float? = null
        val currentValue = cniTrough[0].cniTrough!!
        if (cniTrough.size > 1) {
            diff = currentValue - cniTrough[1].cniTrough!!
        }
        val intent = Intent(activity, AddDataActivity::class.java)
        // The colour is green when the current value lies in the closed range 3.0 to 8.0 and red
        // otherwise: 8.0 is green, while 8.1 and 2.9 are red.
        val cniColor = if (currentValue in 3.0f..8.0f) R.color.graph_green
        else R.color.graph_red
        // Uses the MyDataSummaryCard overload that takes a resolved colour int, obtained through
        // ContextCompat.getColor, before the Intent.
        cards.add(MyDataSummaryCard(activity.getString(R.string.cni_trough),
                activity.getString(R.string.cni_value, homeFeed.cniTrough!!.cniTrough),
                R.drawable.ic_tacrolimus,
                diff,
                "tacrolimus",
                ContextCompat.getColor(activity, cniColor),
                intent))
    }

    /**
     * The numeric dyspnea field is converted to Float for the trend, while the text comes from the
     * feed's single dyspnea property.
     */
    private fun addDyspneaCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.dyspneas == null || homeFeed.dyspneas!!.isEmpty()) return
        val dyspneas = homeFeed.dyspneas!!
        var diff: Float? = null
        val currentValue = dyspneas[0].dyspnea.toFloat()
        if (dyspneas.size > 1) {
            diff = currentValue - dyspneas[1].dyspnea.toFloat()
        }
        val intent = Intent(activity, AddDataActivity::class.java)
        // Shares its icon with the breathlessness card but uses the "breathlessness" tag, whereas
        // that card uses "covid19-breathlessness".
        cards.add(MyDataSummaryCard(activity.getString(R.string.dyspnea),
                homeFeed.dyspnea!!.dyspneaStr,
                R.drawable.ic_breathlessness,
                diff,
                "breathlessness",
                intent))
    }

    /**
     * Unlike the list-guarded builders, this one always adds a card: with no readings it shows
     * EMPTY_CELL_PLACEHOLDER and a null trend.
     */
    private fun addPulseOxCard(cards: ArrayList<HomeCardItem>) {
        var diff: Float? = null
        var pulseOxString = EMPTY_CELL_PLACEHOLDER
        val intent = Intent(activity, PulseOxActivity::class.java)
        // The text and trend are filled in only when the list has entries; the text comes from the
        // single pulseOx property.
        if (homeFeed.pulseOXes != null && homeFeed.pulseOXes!!.isNotEmpty()) {
            pulseOxString = homeFeed.pulseOx!!.pulseOxStr
            val pulseOxes = homeFeed.pulseOXes!!
            val currentValue = pulseOxes[0].pulseOx.toFloat()
            if (homeFeed.pulseOXes!!.size > 1) {
                diff = currentValue - pulseOxes[1].pulseOx.toFloat()
            }
        }
        cards.add(MyDataSummaryCard(activity.getString(R.string.oxygen_saturation),
                pulseOxString,
                R.drawable.oxygen_level_icon,
                diff,
                "pulse-ox",
                intent))
    }

    /**
     * Same always-present pattern as pulse oximetry, and it also opens PulseOxActivity rather than
     * AddDataActivity.
     */
    private fun addHeartRateCard(cards: ArrayList<HomeCardItem>) {
        var diff: Float? = null
        var heartRateString = EMPTY_CELL_PLACEHOLDER
        val intent = Intent(activity, PulseOxActivity::class.java)
        if (homeFeed.heartRates != null && homeFeed.heartRates!!.isNotEmpty()) {
            heartRateString = homeFeed.heartRate!!.heartRateStr
            val heartRates = homeFeed.heartRates!!
            val currentValue = heartRates[0].heartRate.toFloat()
            if (homeFeed.heartRates!!.size > 1) {
                diff = currentValue - heartRates[1].heartRate.toFloat()
            }
        }
        cards.add(MyDataSummaryCard(activity.getString(R.string.heart_rate),
                heartRateString,
                R.drawable.ic_pulse,
                diff,
                "heart-rate",
                intent))
    }

    /**
     * Always added and never carries a trend; only the text depends on whether any temperatures
     * exist.
     */
    private fun addTemperatureCard(cards: ArrayList<HomeCardItem>) {
        var temperatureString = EMPTY_CELL_PLACEHOLDER
        if (homeFeed.temperatures != null && homeFeed.temperatures!!.isNotEmpty()) {
            temperatureString = homeFeed.temperature!!.temperatureStr
        }
        val intent = Intent(activity, AddDataActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.temperature),
                temperatureString,
                R.drawable.ic_thermometer,
                null,
                "temperature",
                intent))
    }

    /**
     * The launch Intent comes from AddRangedDataActivity's own factory method rather than a plain
     * explicit Intent.
     */
    private fun addBreathlessnessCard(cards: ArrayList<HomeCardItem>) {
        var diff: Float? = null
        var breathlessnessString = EMPTY_CELL_PLACEHOLDER
        val intent = AddRangedDataActivity.breathlessnessDataActivityIntent(activity)
        if (homeFeed.breathlessnessMeasurements != null && homeFeed.breathlessnessMeasurements!!.isNotEmpty()) {
            breathlessnessString = homeFeed.breathlessness!!.breathlessnessStr
            val breathlessnessMeasurements = homeFeed.breathlessnessMeasurements!!
            // A null breathlessness value in entry 0, or in entry 1 when it is read, throws at the
            // !!.
            val currentValue = breathlessnessMeasurements[0].breathlessness!!.toFloat()
            if (homeFeed.breathlessnessMeasurements!!.size > 1) {
                // Subtracting the previous value from the Float current value yields a Float
                // trend, e.g. 5 minus 3 gives 2.0.
                diff = currentValue - breathlessnessMeasurements[1].breathlessness!!
            }
        }
        cards.add(MyDataSummaryCard(activity.getString(R.string.breathlessness),
                breathlessnessString,
                R.drawable.ic_breathlessness,
                diff,
                "covid19-breathlessness",
                intent))
    }

    /**
     * The zalsaren cards below show the latest value without a trend and are skipped entirely
     * when their list is empty.
     */
    private fun addFvcCard(cards: ArrayList<HomeCardItem>) {
        // Guarding on the list but reading the single fvc property assumes the feed fills that
        // property whenever the list is non-empty.
        if (homeFeed.fvCs == null || homeFeed.fvCs!!.isEmpty()) return
        val intent = Intent(activity, SpirometerActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.fvc),
                homeFeed.fvc!!.fvcStr,
                R.drawable.lung_icon,
                null,
                "fvc",
                intent))
    }

    private fun addFev1Card(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.fev1s == null || homeFeed.fev1s!!.isEmpty()) return
        val intent = Intent(activity, SpirometerActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.fev1),
                homeFeed.fev1!!.fev1Str,
                R.drawable.lung_icon,
                null,
                "fev1",
                intent))
    }

    private fun addFev1FvcCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.fev1FVCs == null || homeFeed.fev1FVCs!!.isEmpty()) return
        val intent = Intent(activity, SpirometerActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.fev1_fvc),
                homeFeed.fev1Fvc!!.fev1FvcStr,
                R.drawable.lung_icon,
                null,
                "fev1_fvc",
                intent))
    }

    private fun addFef2575Card(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.fef2575s == null || homeFeed.fef2575s!!.isEmpty()) return
        // This zalsaren metric opens AddDataActivity rather than SpirometerActivity.
        val intent = Intent(activity, AddDataActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.fef25_75),
                homeFeed.fef2575!!.fef2575Str,
                R.drawable.lung_icon,
                null,
                "fef2575",
                intent))
    }

    private fun addPefCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.peFs == null || homeFeed.peFs!!.isEmpty()) return
        val intent = Intent(activity, SpirometerActivity::class.java)
        // The unit is read from the "flow_rate" preference and is used both to format the value
        // and as a suffix.
        val flowRateUnit = activity.transplantApplication.sharedPreferences.getString("flow_rate", "")
        // The text is the formatted value, a space, then the unit; with the default empty unit it
        // ends in a lone space.
        cards.add(MyDataSummaryCard(activity.getString(R.string.pef),
                "".plus(UnitUtils.createFlowRateString(homeFeed.pef!!.pefFloat, flowRateUnit)).plus(" ").plus(flowRateUnit),
                R.drawable.lung_icon,
                null,
                "pef",
                intent))
    }

    /**
     * Weight follows the current-versus-previous trend pattern; for example 72.5 now and 73.0
     * before give -0.5.
     */
    private fun addWeightCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.weights == null || homeFeed.weights!!.isEmpty()) return
        val weights = homeFeed.weights!!
        var diff: Float? = null
        val currentValue = weights[0].weight!!
        if (weights.size > 1) {
            diff = currentValue - weights[1].weight!!
        }

        val intent = Intent(activity, AddDataActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.weight),
                UnitUtils.createWeightString(homeFeed.weight!!.weight!!, activity.transplantApplication.sharedPreferences.getString("weight", "")!!),
                R.drawable.ic_weight,
                diff,
                "weight",
                intent))
    }

    private fun addBloodPressureCard(cards: ArrayList<HomeCardItem>) {
        if (homeFeed.bloodPressures == null || homeFeed.bloodPressures!!.isEmpty()) return
        var diff: Float? = null
        val bps = homeFeed.bloodPressures!!
        // Trend is the change in the mean of systolic and diastolic pressure
        val averageBPCurrent = (bps[0].bpSystolic!! + bps[0].bpDiastolic!!) / 2
        // Only systolic pressure sets the colour: 140 or more is red, 130 to below 140 is amber,
        // and anything lower is green, so 135/95 shows amber.
        val bloodPressureColor: Int = if (bps[0].bpSystolic!! >= 140) R.color.graph_red
        else if (bps[0].bpSystolic!! >= 130) R.color.graph_amber else R.color.graph_green
        if (bps.size > 1) {
            // For example 130/90 before (mean 110) and 120/80 now (mean 100) give a trend of -10.
            val averageBPPrevious = (bps[1].bpSystolic!! + bps[1].bpDiastolic!!) / 2
            diff = averageBPCurrent - averageBPPrevious
        }

        val intent = Intent(activity, AddDataActivity::class.java)
        cards.add(MyDataSummaryCard(activity.getString(R.string.blood_pressure),
                homeFeed.bloodPressure!!.bloodPressureStr,
                R.drawable.ic_bp,
                diff,
                "blood-pressure",
                ContextCompat.getColor(activity, bloodPressureColor),
                intent))
    }

    /**
     * Always added; with no readings the card shows EMPTY_CELL_PLACEHOLDER and no trend.
     */
    private fun addSputumVolumeCard(cards: ArrayList<HomeCardItem>) {
        var diff: Float? = null
        var sputumVolumeString = EMPTY_CELL_PLACEHOLDER
        val intent = Intent(activity, AddDataActivity::class.java)
        if (homeFeed.sputumVolumes != null && homeFeed.sputumVolumes!!.isNotEmpty()) {
            sputumVolumeString = homeFeed.sputumVolume!!.sputumVolumeStr
            val sputumVolumes = homeFeed.sputumVolumes!!
            val currentValue = sputumVolumes[0].sputumVolume
            if (sputumVolumes.size > 1) {
                // sputumVolume is used without conversion, so its type must subtract into the
                // Float? trend directly.
                diff = currentValue - sputumVolumes[1].sputumVolume
            }
        }
        cards.add(MyDataSummaryCard(activity.getString(R.string.sputum_volume),
                sputumVolumeString,
                R.drawable.ic_sputum_volume_border,
                diff,
                "sputum-volume",
                intent))
    }

    /**
     * Carries no feed data and is added whenever its key is configured.
     */
    private fun addMeasurementFlowCard(cards: ArrayList<HomeCardItem>) {
        cards.add(MeasurementFlowCard())
    }

    companion object {
        /**
         * Text shown in place of a value on cards that are added even when their measurement list
         * is null or empty.
         */
        const val EMPTY_CELL_PLACEHOLDER = " - "
    }
}
