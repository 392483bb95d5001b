/*
 * Builds chart series from a list of patient measurements, one GraphItem for each key in the
 * home-feed configuration. createGraphs loads the ordered key list and resolves three band colours
 * once. It then hands each known key to a private builder, and unknown keys add nothing. Each
 * builder keeps the measurements whose field is set, plots the measurement time converted to Float
 * against the value in input order, and wraps the points with a localised title, an icon, a keys
 * array and an identifier string. Five builders convert values into a unit read from shared
 * preferences, and the blood pressure and CNI builders also attach coloured Range bands.
 */
package com.dorlezo.transplantbuddy.my_data

import androidx.core.content.ContextCompat
import com.github.mikephil.charting.data.Entry
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.graphs.BpGraphItem
import com.dorlezo.transplantbuddy.my_data.graphs.GraphItem
import com.dorlezo.transplantbuddy.my_data.graphs.Range
import com.dorlezo.transplantbuddy.utils.UnitUtils
import com.dorlezo.transplantbuddy.ux_service.configuration.HomeFeedConfigLoader
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader
import java.util.ArrayList

/**
 * The only field is the config loader, so an instance keeps nothing between calls and can be
 * reused; each createGraphs call reloads the configuration and builds every graph again from
 * scratch.
 */
class GraphsFactory {
    /**
     * Declared as the generic loader interface, so another loader returning List<String> can be
     * swapped in here without changing createGraphs; the strings it yields must match the
     * home_feed_ keys below exactly.
     */
    private val myDataConfigLoader: UxServiceConfigLoader<List<String>> =
        HomeFeedConfigLoader()

    /**
     * Returns graphs in the order of the configured keys, not in the order of the branches below.
     * The measurement list is only read, never changed, and the same list is filtered
     * independently by every builder.
     */
    fun createGraphs(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): List<GraphItem> {
        // Reloaded on every call, so a change to the configuration shows up the next time graphs
        // are built.
        val graphItems = myDataConfigLoader.loadConfig(application)

        // Colours are looked up once per call and passed down rather than fetched per point; only
        // the CNI and blood pressure builders use them, and only blood pressure uses amber.
        val graphColorRangeRed = ContextCompat.getColor(application, R.color.graph_bg_red)
        val graphColorRangeAmber = ContextCompat.getColor(application, R.color.graph_bg_amber)
        val graphColorRangeGreen = ContextCompat.getColor(application, R.color.graph_bg_green)
        val graphs = mutableListOf<GraphItem>()
        // A key listed twice gives two identical graphs, and a key with no branch is skipped
        // because the when has no else. For example, ["home_feed_psa", "x", "home_feed_psa"] gives
        // two PSA graphs and nothing for "x".
        for (dataKey in graphItems) {
            // Some keys reach builders with other names: home_feed_haemodialysis builds the
            // dry-weight graph, home_feed_breathlessness reads the breathlessness field,
            // home_feed_dyspnea reads the dyspnea field, and home_feed_fev_25_75 builds the FEF
            // 25-75 graph.
            when (dataKey) {
                "home_feed_cni_trough" -> graphs.add(addCniGraph(filteredPatientMeasurements, application, graphColorRangeGreen, graphColorRangeRed))
                "home_feed_kidney_function" -> graphs.add(addGfrGraph(filteredPatientMeasurements, application))
                "home_feed_white_cells" -> graphs.add(addWhiteCellsGraph(filteredPatientMeasurements, application))
                "home_feed_psa" -> graphs.add(addPsaGraph(filteredPatientMeasurements, application))
                "home_feed_haemoglobin" -> graphs.add(addHaemoglobinGraph(filteredPatientMeasurements, application))
                "home_feed_haemodialysis" -> graphs.add(addDryWeightGraph(filteredPatientMeasurements, application))
                "home_feed_creatinine" -> graphs.add(addCreatinineGraph(filteredPatientMeasurements, application))
                "home_feed_temperature" -> graphs.add(addTemperatureGraph(filteredPatientMeasurements, application))
                "home_feed_sputum_volume" -> graphs.add(addSputumVolumeGraph(filteredPatientMeasurements, application))
                "home_feed_blood_glucose" -> graphs.add(addBloodGlucoseGraph(filteredPatientMeasurements, application))
                "home_feed_heart_rate" -> graphs.add(addHeartRateGraph(filteredPatientMeasurements, application))
                "home_feed_pulse_ox" -> graphs.add(addPulseOxGraph(filteredPatientMeasurements, application))
                "home_feed_breathlessness" -> graphs.add(addCovid19BreathlessnessGraph(filteredPatientMeasurements, application))
                "home_feed_diarrhoea" -> graphs.add(addCovid19DiarrhoeaGraph(filteredPatientMeasurements, application))
                "home_feed_weight" -> graphs.add(addWeightGraph(filteredPatientMeasurements, application))
                "home_feed_blood_pressure" -> graphs.add(addBloodPressureGraph(filteredPatientMeasurements, application, graphColorRangeGreen, graphColorRangeAmber, graphColorRangeRed))
                "home_feed_dyspnea" -> graphs.add(addBreathlessnessGraph(filteredPatientMeasurements, application))
                "home_feed_oxygen_flow" -> graphs.add(addOxygenFlowGraph(filteredPatientMeasurements, application))
                "home_feed_crp" -> graphs.add(addCrpGraph(filteredPatientMeasurements, application))
                "home_feed_esr" -> graphs.add(addEsrGraph(filteredPatientMeasurements, application))
                "home_feed_phosphate" -> graphs.add(addPhosphateGraph(filteredPatientMeasurements, application))
                "home_feed_fvc" -> graphs.add(addFvcGraph(filteredPatientMeasurements, application))
                "home_feed_pef" -> graphs.add(addPefGraph(filteredPatientMeasurements, application))
                "home_feed_fev_1" -> graphs.add(addFev1Graph(filteredPatientMeasurements, application))
                "home_feed_fev_25_75" -> graphs.add(addFef25Graph(filteredPatientMeasurements, application))
                "home_feed_fev_1_fvc" -> graphs.add(addFev1FvcGraph(filteredPatientMeasurements, application))
                "home_feed_percent_predicted_fev1" -> graphs.add(
                    addPercentPredictedFev1Graph(
                        filteredPatientMeasurements,
                        application
                    )
                )
                "home_feed_percent_predicted_fvc" -> graphs.add(
                    addPercentPredictedFvcGraph(
                        filteredPatientMeasurements,
                        application
                    )
                )
            }

        }
        // Every builder returns an item even when no measurement has its field, so each recognised
        // key yields a graph, possibly with an empty point list.
        return graphs
    }

    /**
     * Plots dryWeight unconverted; the null filter is what makes the !! below unable to fail, and
     * nothing here sorts the points, so they keep the order of the input list.
     */
    private fun addDryWeightGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection = filteredPatientMeasurements
            .filter { pm -> pm.dryWeight != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            // Every builder computes x the same way, so the series of all graphs share one time
            // axis.
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.dryWeight!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        // getText returns a CharSequence; toString drops any styling so GraphItem receives plain
        // text.
        val title = application.getText(R.string.dry_weight).toString()
        val keys =
            arrayOf("dry_weight")
        // The keys array and the final identifier are separate arguments. Here both read
        // dry_weight, but in other builders they differ (pulse_ox and pulse-ox), so one cannot be
        // derived from the other.
        return GraphItem(
            vals,
            title,
            R.drawable.ic_weight,
            keys,
            "dry_weight"
        )
    }

    /**
     * Plots PEF after converting each value with the flow-rate unit string synced into shared
     * preferences.
     */
    private fun addPefGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.pef != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.pefFloat!!
            // Looked up inside the loop, once per point. With "" as the default, an unset
            // preference passes "" to the converter, and the converter decides what that means for
            // the plotted value.
            val syncedFlowRate =
                application.sharedPreferences.getString("flow_rate", "")!!
            // The converted value, not the stored one, becomes y, so the axis follows the synced
            // unit setting.
            val value = UnitUtils.convertFromDefaultFlowRate(y, syncedFlowRate)
            val plotablePoint = Entry(x, value)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.pef).toString()
        val keys = arrayOf("pef")
        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "pef"
        )
    }

    /**
     * Plots fev1Float unconverted, and the filter on the same field keeps the !! from failing.
     */
    private fun addFev1Graph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.fev1Float != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.fev1Float!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.fev1).toString()
        val keys = arrayOf("fev1")
        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "fev1"
        )
    }

    /**
     * Plots the FEV1/FVC ratio field exactly as stored, with no unit conversion.
     */
    private fun addFev1FvcGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.fev1FvcFloat != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.fev1FvcFloat!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.fev1_fvc).toString()
        val keys = arrayOf("fev1_fvc")

        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "fev1_fvc"
        )
    }

    /**
     * Plots percentPredictedFev1Float as stored; this is one of six builders that share the lung
     * icon.
     */
    private fun addPercentPredictedFev1Graph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.percentPredictedFev1Float != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.percentPredictedFev1Float!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.percent_predicted_fev1).toString()
        val keys = arrayOf("percent_predicted_fev1")

        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "percent_predicted_fev1"
        )
    }

    /**
     * Plots fef2575Float unconverted. The title resource, keys entry and identifier are spelled
     * fef25_75, fev25_75 and fef2575, so search for each spelling separately when renaming.
     */
    private fun addFef25Graph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.fef2575Float != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.fef2575Float!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.fef25_75).toString()
        val keys = arrayOf("fev25_75")

        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "fef2575"
        )
    }

    /**
     * fvc is read directly and converted with toFloat below, unlike the fields with a Float suffix
     * that are plotted without conversion.
     */
    private fun addFvcGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.fvc != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.fvc!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.fvc).toString()
        val keys = arrayOf("fvc")
        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "fvc"
        )
    }

    /**
     * Plots percentPredictedFvcFloat as stored, filtering on that same field so the !! holds.
     */
    private fun addPercentPredictedFvcGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.percentPredictedFvcFloat != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.percentPredictedFvcFloat!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.percent_predicted_fvc).toString()
        val keys = arrayOf("percent_predicted_fvc")

        return GraphItem(
            vals,
            title,
            R.drawable.lung_icon,
            keys,
            "percent_predicted_fvc"
        )
    }

    /**
     * pulseOx needs toFloat before it can go into an Entry. Its keys entry uses an underscore and
     * its identifier a hyphen.
     */
    private fun addPulseOxGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.pulseOx != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.pulseOx!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.oxygen_saturation).toString()
        val keys = arrayOf("pulse_ox")
        return GraphItem(
            vals,
            title,
            R.drawable.oxygen_level_icon,
            keys,
            "pulse-ox"
        )
    }

    /**
     * Reads the dyspnea field and takes its title from R.string.breathlessness_mmrc. It shares its
     * icon with the COVID-19 breathlessness graph, and the two are told apart by keys (dyspnea and
     * breathlessness) and by identifier.
     */
    private fun addBreathlessnessGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.dyspnea != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.dyspnea!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.breathlessness_mmrc).toString()
        val keys = arrayOf("dyspnea")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_breathlessness,
            keys,
            "breathlessness"
        )
    }

    /**
     * Reads the breathlessness field, which is a different field from dyspnea above; the
     * identifier carries the covid19- prefix.
     */
    private fun addCovid19BreathlessnessGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.breathlessness != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.breathlessness!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.breathlessness).toString()
        val keys = arrayOf("breathlessness")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_breathlessness,
            keys,
            "covid19-breathlessness"
        )
    }

    /**
     * Plots diarrhoea converted with toFloat. The identifier string covid19-diarrohea must be
     * matched exactly as written, since it is not spelled like the keys entry.
     */
    private fun addCovid19DiarrhoeaGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.diarrhoea != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.diarrhoea!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.diarrhoea).toString()
        val keys = arrayOf("diarrhoea")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_diarrhoea,
            keys,
            "covid19-diarrohea"
        )
    }

    /**
     * Plots weight converted into the unit string synced under the weight preference.
     */
    private fun addWeightGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.weight != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.weight!!
            // Read once per point inside the loop, defaulting to "" when the preference is unset,
            // as in the other converting builders.
            val syncedWeight = application.sharedPreferences.getString("weight", "")!!
            // The weight converter returns an array; only element 0 is plotted, and any further
            // elements are dropped here.
            val value = UnitUtils.convertFromDefaultWeight(y, syncedWeight)[0]
            val plotablePoint = Entry(x, value)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.weight).toString()
        val keys = arrayOf("weight")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_weight,
            keys,
            "weight"
        )
    }

    /**
     * Builds one BpGraphItem with a systolic and a diastolic series, plus green, amber and red
     * bands that are set per point from the systolic maximum.
     */
    private fun addBloodPressureGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication,
        graphColorRangeGreen: Int,
        graphColorRangeAmber: Int,
        graphColorRangeRed: Int
    ): GraphItem {
        // Running maximum of systolic values only. It starts at 0f, so diastolic readings never
        // change it, and a negative reading never lowers it.
        var maxValue = 0f
        val systVals = ArrayList<Entry>()
        val diaVals = ArrayList<Entry>()
        val ranges = ArrayList<Range>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.hasBloodPressure() }

        // Each pass adds one point to each series and three bands, so ranges ends with three
        // entries per measurement and stays empty when no measurement has blood pressure.
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val ySyst = patientMeasurement.bpSystolic!!
            // A red band's upper edge uses the maximum seen so far, so bands added earlier can be
            // shorter. For example, systolic 120, 150, 135 gives red tops 140, 150, 150; if
            // nothing exceeds 140, every red band runs from 140 to 140.
            if (ySyst > maxValue) {
                maxValue = ySyst
            }
            // Both points use the same x, so the two lists stay equal in length and aligned by
            // index.
            val plotableSystPoint = Entry(x, ySyst)

            systVals.add(plotableSystPoint)
            // The filter calls only hasBloodPressure(), so this !! and the systolic one depend on
            // that check meaning both values are set; otherwise a NullPointerException is thrown
            // here.
            val yDiast = patientMeasurement.bpDiastolic!!
            val plotableDiastPoint = Entry(x, yDiast)
            diaVals.add(plotableDiastPoint)

            // Range 1 - 0-130 green
            ranges.add(
                Range(
                    0f,
                    130f,
                    graphColorRangeGreen
                )
            )

            // Range 2 - 130-140 amber
            ranges.add(
                Range(
                    130f,
                    140f,
                    graphColorRangeAmber
                )
            )

            // Range 3 - 140+ red
            ranges.add(
                Range(
                    140f,
                    Math.max(maxValue, 140f),
                    graphColorRangeRed
                )
            )
        }
        val title = application.getText(R.string.blood_pressure).toString()
        val keys = arrayOf(
            "bp_systolic",
            "bp_diastolic"
        )
        // The keys list systolic before diastolic, the same order in which the two series are
        // passed.
        val gi = BpGraphItem(
            systVals,
            diaVals,
            title,
            R.drawable.ic_bp,
            keys,
            "blood-pressure"
        )
        // Ranges are set as a property after construction, not through the constructor; only this
        // builder and the CNI builder set them.
        gi.ranges = ranges
        return gi
    }

    /**
     * Plots cniTrough with three bands: red below 3, green from 3 to 8 and red above 8.
     */
    private fun addCniGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication,
        graphColorRangeGreen: Int,
        graphColorRangeRed: Int
    ): GraphItem {
        // Starts at 0f and only ever grows, so it ends as the largest trough, or stays 0 if every
        // trough is at most 0.
        var maxValue = 0f
        val vals = ArrayList<Entry>()
        val ranges = ArrayList<Range>()
        val cniCollection = filteredPatientMeasurements.filter { pm -> pm.cniTrough != null }
        // As with blood pressure, three bands are added for each point, giving 3 × points entries
        // and none when no measurement has a trough.
        for (patientMeasurement in cniCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.cniTrough!!
            // The top red band uses the running maximum, with 8.01 as its floor. Troughs 5 then 10
            // give top edges 8.01 then 10, and the 8.01 keeps the band above zero height even when
            // no trough passes 8.
            if (y > maxValue) {
                maxValue = y
            }
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)

            // Range 1 - 0-3 red
            ranges.add(
                Range(
                    0f,
                    3f,
                    graphColorRangeRed
                )
            )

            // Range 2 - 3-8 green
            ranges.add(
                Range(
                    3f,
                    8f,
                    graphColorRangeGreen
                )
            )

            // Range 3 - 8+ red
            ranges.add(
                Range(
                    8f,
                    Math.max(maxValue, 8.01f),
                    graphColorRangeRed
                )
            )
        }
        // Kept as a CharSequence here and turned into a String only when it is passed to the
        // constructor.
        val title = application.getText(R.string.cni)
        val keys = arrayOf("cni_trough")

        // The identifier is tacrolimus while the keys entry is cni_trough, so the two strings do
        // not match each other.
        val gi = GraphItem(
            vals,
            title.toString(),
            R.drawable.ic_tacrolimus,
            keys,
            "tacrolimus"
        )
        gi.ranges = ranges
        return gi
    }

    /**
     * Plots psaFloat unconverted, filtering on the same field that is read.
     */
    private fun addPsaGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.psaFloat != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.psaFloat!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.psa).toString()
        val keys = arrayOf("psa")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_psa,
            keys,
            "psa"
        )
    }

    /**
     * Plots creatinine converted into the unit string synced under the creatinine preference. That
     * preference is read once per point, defaulting to "".
     */
    private fun addCreatinineGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.creatinine != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.creatinine!!
            val syncedCreatinine =
                application.sharedPreferences.getString("creatinine", "")!!
            val value = UnitUtils.convertFromDefaultCreatinine(y, syncedCreatinine)
            val plotablePoint = Entry(x, value)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.creatinine_).toString()
        val keys = arrayOf("creatinine")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_creatinine,
            keys,
            "creatinine"
        )
    }

    /**
     * Plots gfr after toFloat, under the identifier kidney-function, which is reached from the
     * config key home_feed_kidney_function.
     */
    private fun addGfrGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.gfr != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.gfr!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.gfr).toString()
        val keys = arrayOf("gfr")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_gfr,
            keys,
            "kidney-function"
        )
    }

    /**
     * Reads the hemoglobin field, spelled without the a that appears in the config key
     * home_feed_haemoglobin and in the builder name.
     */
    private fun addHaemoglobinGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.hemoglobin != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.hemoglobin!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.hemoglobin).toString()
        val keys = arrayOf("hemoglobin")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_hemoglobin,
            keys,
            "hemoglobin"
        )
    }

    /**
     * Plots whiteCells unconverted, using the identifier white-cells and the keys entry
     * white_cells.
     */
    private fun addWhiteCellsGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.whiteCells != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.whiteCells!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.white_blood_cells).toString()
        val keys = arrayOf("white_cells")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_whiteblood,
            keys,
            "white-cells"
        )
    }

    /**
     * Plots temperature converted into the unit string synced under the temperature preference.
     * The string is looked up again for each point, and an unset preference passes "".
     */
    private fun addTemperatureGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.temperature != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.temperature!!
            val syncedTemp = application.sharedPreferences.getString("temperature", "")!!
            val value = UnitUtils.convertFromDefaultTemperature(y, syncedTemp)
            val plotablePoint = Entry(x, value)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.temperature).toString()
        val keys = arrayOf("temperature")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_thermometer,
            keys,
            "temperature"
        )
    }

    /**
     * Plots sputumVolume exactly as stored, with a hyphenated identifier and an underscored keys
     * entry.
     */
    private fun addSputumVolumeGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.sputumVolume != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.sputumVolume!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.sputum_volume).toString()
        val keys = arrayOf("sputum_volume")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_sputum_volume_border,
            keys,
            "sputum-volume"
        )
    }

    /**
     * heartRate is converted with toFloat before plotting, and no unit conversion is applied.
     */
    private fun addHeartRateGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.heartRate != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.heartRate!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.heart_rate).toString()
        val keys = arrayOf("heart_rate")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_pulse,
            keys,
            "heart-rate"
        )
    }

    /**
     * Names its list values instead of vals and builds the keys array inline, but otherwise
     * follows the same filter-and-plot steps.
     */
    private fun addOxygenFlowGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val values = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.oxygenRate != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.oxygenRate!!
            val plotablePoint = Entry(x, y.toFloat())
            values.add(plotablePoint)
        }
        // getString already returns a String, so no toString is needed, unlike the getText calls
        // elsewhere.
        val title = application.getString(R.string.oxygen_flow_title)

        return GraphItem(
            values,
            title,
            R.drawable.ic_oxygen,
            arrayOf("oxygen_rate"),
            "oxygen-rate"
        )
    }

    /**
     * Plots crp unconverted and reuses the haemoglobin icon, which the ESR and phosphate graphs
     * also share.
     */
    private fun addCrpGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.crp != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.crp!!
            val plotablePoint = Entry(x, y)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.c_reactive_protein).toString()
        val keys = arrayOf("crp")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_hemoglobin,
            keys,
            "crp"
        )
    }

    /**
     * esr needs toFloat before plotting; the keys entry and identifier are both esr.
     */
    private fun addEsrGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.esr != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.esr!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.erythrocyte_sedimentation_rate).toString()
        val keys = arrayOf("esr")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_hemoglobin,
            keys,
            "esr"
        )
    }

    /**
     * Plots phosphate converted into the unit string synced under the phosphate preference, which
     * is read once per point and defaults to "".
     */
    private fun addPhosphateGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.phosphate != null }
        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.phosphate!!
            val syncedPhosphate =
                application.sharedPreferences.getString("phosphate", "")!!
            val value = UnitUtils.convertFromDefaultPhosphate(y, syncedPhosphate)
            val plotablePoint = Entry(x, value)
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.phosphate).toString()
        val keys = arrayOf("phosphate")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_hemoglobin,
            keys,
            "phosphate"
        )
    }

    /**
     * Plots bloodGlucose after toFloat with no unit conversion, and shares the blood pressure
     * icon.
     */
    private fun addBloodGlucoseGraph(
        filteredPatientMeasurements: ArrayList<PatientMeasurement>,
        application: TransplantApplication
    ): GraphItem {
        val vals = ArrayList<Entry>()
        val measurementPlotAbleItemCollection =
            filteredPatientMeasurements.filter { pm -> pm.bloodGlucose != null }

        for (patientMeasurement in measurementPlotAbleItemCollection) {
            val x = patientMeasurement.timeParsed.time.toFloat()
            val y = patientMeasurement.bloodGlucose!!
            val plotablePoint = Entry(x, y.toFloat())
            vals.add(plotablePoint)
        }
        val title = application.getText(R.string.blood_glucose).toString()
        val keys = arrayOf("blood_glucose")

        return GraphItem(
            vals,
            title,
            R.drawable.ic_bp,
            keys,
            "blood-glucose"
        )
    }
}
