/*
 * Turns an ordered list of config keys into result rows for one measurement, making one row for
 * each key it recognises. Each row gets a localized label ending in a colon, the measurement value
 * as text, and a matching explanation string for its info dialog. Rows come out in the same order
 * as the keys. None of them is attached to root, so the caller adds their views.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer

import android.content.Context
import android.view.ViewGroup
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement

class ZalsarenResultComponentFactory {
    /**
     * A key listed twice gives two rows, and an empty config gives an empty list. Units are added
     * only for FVC ("L") and the two percent-predicted fields ("%"). FEV1, FEF25-75 and FEV1/FVC
     * show just the value's toString, so an fvc that prints as 2.5 displays as "2.5L". root is
     * used only for layout params during inflation.
     */
    fun createComponents(
        config: Iterable<String>,
        results: ZalsarenMeasurement,
        context: Context,
        root: ViewGroup
    ): List<ZalsarenResultComponent> {
        // Unknown config keys are skipped
        return config.mapNotNull { field ->
            when (field) {
                "home_feed_fev_1" -> ZalsarenResultComponent(
                    context,
                    root,
                    context.getString(R.string.fev1) + ":",
                    results.fev1.toString(),
                    context.getString(R.string.fev1_information)
                )

                "home_feed_fvc" -> ZalsarenResultComponent(
                    context,
                    root,
                    context.getString(R.string.fvc) + ":",
                    results.fvc.toString() + "L",
                    context.getString(R.string.fvc_information)
                )

                "home_feed_percent_predicted_fev1" -> ZalsarenResultComponent(
                    context,
                    root,
                    context.getString(R.string.percent_predicted_fev1) + ":",
                    results.percentPredictedFev1Rounded.toString() + "%",
                    context.getString(R.string.percent_predicted_fev1_information)
                )

                "home_feed_percent_predicted_fvc" -> ZalsarenResultComponent(
                    context,
                    root,
                    context.getString(R.string.percent_predicted_fvc) + ":",
                    results.percentPredictedFvcRounded.toString() + "%",
                    context.getString(R.string.percent_predicted_fvc_information)
                )

                "home_feed_fev_25_75" -> ZalsarenResultComponent(
                    context,
                    root,
                    context.getString(R.string.fef25_75) + ":",
                    results.fef2575.toString(),
                    context.getString(R.string.fef_information)
                )

                "home_feed_fev_1_fvc" -> ZalsarenResultComponent(
                    context,
                    root,
                    context.getString(R.string.fev1_fvc) + ":",
                    results.fev1Fvc.toString(),
                    context.getString(R.string.fev1_fvc_information)
                )

                else -> null
            }
        }
    }
}
