/*
 * Builds the air quality detail dialog from the fragment's arguments bundle. Four strings fill the
 * range, rating, health and caution cells, one drawable id sets the cloud icon, and one color
 * resource tints the table. Callers must store these values under the companion's ARG_ keys,
 * because the bundle is read only here.
 */
package com.dorlezo.transplantbuddy.home

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dorlezo.transplantbuddy.R

/**
 * This class represents the dialog that backs the AQI indicator card.
 * It displays information about polloution level, air quality rating
 * and other informations related to the health effect of a AQI number.
 */
class AirQualityDialog : DialogFragment() {

    /** METHODS **/
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val activity: FragmentActivity? = activity
        // If a key is missing, the value becomes the error placeholder text, not null. It is null
        // only when no arguments bundle was set at all.
        val range: String? = arguments?.getString(ARG_RANGE, " ERROR: SEE AirQualityDialog.kt")
        val rating: String? = arguments?.getString(ARG_RATING, " ERROR: SEE AirQualityDialog.kt")
        val health_implications_text: String? = arguments?.getString(ARG_IMPLICATION, " ERROR: SEE AirQualityDialog.kt")
        val caution: String? = arguments?.getString(ARG_STATEMENT, " ERROR: SEE AirQualityDialog.kt")

        // If a key is absent, getInt falls back to the gray cloud or the unknown table color. So
        // these values are null only when arguments itself is null, which skips the matching block
        // below.
        val icon_id: Int? = arguments?.getInt(ARG_ICON, R.drawable.ic_cloud_gray)
        val table_color: Int? = arguments?.getInt(ARG_TABLE, R.color.table_color_unknown)

        // activity!! throws if the fragment is not attached, so the builder always starts from a
        // live activity.
        val builder: AlertDialog.Builder? = AlertDialog.Builder(activity!!)
        val inflater: LayoutInflater = requireActivity().layoutInflater
        // The parent is null because the AlertDialog supplies the container once setView attaches
        // the view.
        var view: View = inflater.inflate(R.layout.dialog_air_quality, null)

        view.findViewById<TextView>(R.id.table_airquality_range).setText(range)
        view.findViewById<TextView>(R.id.table_airquality_rating).setText(rating)
        view.findViewById<TextView>(R.id.table_air_health_implications).setText(health_implications_text)
        view.findViewById<TextView>(R.id.table_caution_statement).setText(caution)

        if(icon_id != null) {
            view.findViewById<ImageView>(R.id.aq_indicator_cloud).setImageResource(icon_id)
        }
        // One color resource id colors all eight cells, value cells and title cells alike.
        if(table_color != null) {
            view.findViewById<TextView>(R.id.table_airquality_range).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_airquality_rating).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_caution_statement).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_air_health_implications).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_air_health_implications_title).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_aq_caution_title).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_aqi).setBackgroundResource(table_color)
            view.findViewById<TextView>(R.id.table_polloution_level).setBackgroundResource(table_color)
        }

        builder?.setView(view)
        return builder?.create() ?: throw IllegalStateException("Activity cannot be null")
    }


    /** COMPANION OBJECT **/
    companion object {
        /**
         * Callers and onCreateDialog share these bundle keys, so the strings must match on both
         * sides.
         */
        const val ARG_RANGE: String = "range"
        const val ARG_RATING: String = "rating"
        const val ARG_IMPLICATION: String = "implications"
        const val ARG_STATEMENT: String = "statement"

        const val ARG_ICON: String = "icon"
        const val ARG_TABLE: String = "tableColor"

        const val TAG: String = "airQualityDialogFragment"
    }
}
