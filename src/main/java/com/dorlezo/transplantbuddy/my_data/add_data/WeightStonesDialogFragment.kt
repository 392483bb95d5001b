/*
 * Shows a stones-and-pounds picker dialog and hands the chosen weight back to a listener.
 * newInstance puts the mode, the title and an optional starting weight into the arguments, and
 * onCreateDialog reads them back, seeds the two pickers and builds the dialog. Pressing OK reads
 * the pickers into a new WeightStLbs and calls onWeightEntered with the mode string unchanged, so
 * one listener can tell MODE_WEIGHT from MODE_DRY_WEIGHT. The picker fields are set in
 * onCreateDialog and cleared in onDestroyView.
 */
package com.dorlezo.transplantbuddy.my_data.add_data

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.dorlezo.transplantbuddy.BaseDialogFragment
import com.dorlezo.transplantbuddy.R

class WeightStonesDialogFragment : BaseDialogFragment() {

    private var npStones: NumberPicker? = null
    private var npPounds: NumberPicker? = null
    private var onWeightEnteredListener: OnWeightEnteredListener? = null

    private var title: String? = null
    private var mode: String? = null
    private var weightStLbs: WeightStLbs? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = activity!!
        val inflater = activity.layoutInflater
        val inflaterView = inflater.inflate(R.layout.fragment_weight, null)

        npStones = inflaterView.findViewById(R.id.npStones)
        npPounds = inflaterView.findViewById(R.id.npPounds)

        npStones!!.minValue = 0
        npStones!!.maxValue = 50
        npStones!!.wrapSelectorWheel = false

        npPounds!!.minValue = 0
        // Pounds stop at 13 because 14 pounds make one stone; with wrapping off, scrolling stops
        // at each end instead of jumping from 13 back to 0.
        npPounds!!.maxValue = 13
        npPounds!!.wrapSelectorWheel = false

        val args = arguments!!
        weightStLbs = args.getParcelable(ARG_WEIGHT_ST_LBS)
        // With no weight in the arguments, the pickers start at the WeightStLbs defaults of 12 st
        // 0 lb.
        if (weightStLbs == null) {
            weightStLbs = WeightStLbs()
        }

        npStones!!.value = weightStLbs!!.stones!!
        npPounds!!.value = weightStLbs!!.pounds!!

        title = args.getString(ARG_TITLE)
        mode = args.getString(ARG_MODE)

        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(inflaterView)
            .setPositiveButton(android.R.string.ok) { _, _ -> populatePatientMeasurements() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the picker references lets the inflated views be released along with the
        // fragment's view.
        npPounds = null
        npStones = null
    }

    private fun populatePatientMeasurements() {
        // The listener is set only by newInstance and is not kept in the arguments. After the
        // fragment is recreated it is null, and the target fragment, or else the activity, takes
        // the weight.
        val listener = onWeightEnteredListener ?: (targetFragment ?: activity) as? OnWeightEnteredListener
        // The isAdded check stops a click that arrives after the fragment is detached from
        // reporting a weight; with no listener found, the chosen weight is dropped.
        if (isAdded && listener != null) {
            val pStones = npStones!!.value
            val pPounds = npPounds!!.value
            weightStLbs = WeightStLbs(pStones, pPounds)
            listener.onWeightEntered(mode, weightStLbs)
        }
    }

    interface OnWeightEnteredListener {
        fun onWeightEntered(mode: String?, weightStLbs: WeightStLbs?)
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MODE = "mode"
        private const val ARG_WEIGHT_ST_LBS = "weight_st_lbs"

        const val TAG = "weight"
        /**
         * These are the values callers pass as the mode; the dialog itself never branches on them
         * and only hands them back.
         */
        const val MODE_WEIGHT = "weight"
        const val MODE_DRY_WEIGHT = "dry_weight"

        fun newInstance(
            mode: String?,
            title: String?,
            weightStLbs: WeightStLbs?,
            onWeightEnteredListener: OnWeightEnteredListener
        ): WeightStonesDialogFragment {

            val args = Bundle(5)

            val fragment = WeightStonesDialogFragment()
            args.putString(ARG_MODE, mode)
            args.putString(ARG_TITLE, title)
            if (weightStLbs != null) {
                args.putParcelable(ARG_WEIGHT_ST_LBS, weightStLbs)
            }
            fragment.arguments = args
            fragment.onWeightEnteredListener = onWeightEnteredListener

            return fragment
        }
    }
}
