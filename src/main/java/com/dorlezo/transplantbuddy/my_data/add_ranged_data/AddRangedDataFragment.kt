/*
 * Shows a yes/no question and then a slider amount for one numeric measurement field, with labels,
 * range and field name taken from a parcelable view model. The view model comes from the fragment
 * arguments or, after recreation, from saved state. setUpView binds it to the widgets. Each
 * checkbox or slider change updates currentValue and sends a freshly built PatientMeasurement to
 * registerDataListener through onDataSet, while submit sends it through onDataSubmitted.
 * currentValue -1 means unanswered, 0 means "no" and a positive value means "yes" with that
 * amount.
 */
package com.dorlezo.transplantbuddy.my_data.add_ranged_data

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener
import com.dorlezo.transplantbuddy.my_data.data_flow.AddDataFlowActivity
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import java.util.Calendar

class AddRangedDataFragment : PatientMeasurementRegisterFragment(), View.OnClickListener, OnBackPressedListener,
        PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener {

    /**
     * Stays null until onViewCreated runs, and most methods below dereference it with !!, so they
     * must not run before the view exists.
     */
    private var mViewModel: AddRangedDataViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_ranged_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so an answer given before recreation
            // is kept instead of the factory's prefill.
            mViewModel = savedInstanceState.getParcelable(STATE_ADD_RANGE_DATA_VIEW_MODEL)
        } else {
            // The arguments must hold a view model, as both factory methods below provide;
            // otherwise this throws.
            mViewModel = arguments!!.getParcelable(ARG_ADD_RANGE_DATA_VIEW_MODEL)
        }

        setUpView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mViewModel?.let {
            outState.putParcelable(STATE_ADD_RANGE_DATA_VIEW_MODEL, it)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only these two host types get back presses routed here and act as the data listener; any
        // other host leaves both unwired by this fragment.
        if (activity is AddRangedDataActivity) {
            (activity as AddRangedDataActivity).addOnBackPressedListener(this)
            registerDataListener = activity as PatientMeasurementRegisterFragment.PatientMeasurementRegisterListener?
        } else if (activity is AddDataFlowActivity) {
            (activity as AddDataFlowActivity).addOnBackPressedListener(this)
            registerDataListener = activity as PatientMeasurementRegisterFragment.PatientMeasurementRegisterListener?
        }
    }

    override fun onDetach() {
        super.onDetach()

        if (activity is AddRangedDataActivity) {
            (activity as AddRangedDataActivity).removeOnBackPressedListener(this)
        } else if (activity is AddDataFlowActivity) {
            (activity as AddDataFlowActivity).removeOnBackPressedListener(this)
        }
        // After detaching, the ?. calls on registerDataListener become no-ops, so late slider or
        // checkbox events reach no activity.
        registerDataListener = null
    }

    private fun setUpView() {
        val question: TextView = requireView().findViewById(R.id.tvQuestion)
        question.setText(mViewModel!!.question)
        val tvAmountQuestion: TextView = requireView().findViewById(R.id.tvAmountQuestion)
        tvAmountQuestion.setText(mViewModel!!.rangeQuestion)
        val tvMinValueLabel: TextView = requireView().findViewById(R.id.tvMinValueLabel)
        tvMinValueLabel.setText(mViewModel!!.minValueLabel)
        val tvMaxValueLabel: TextView = requireView().findViewById(R.id.tvMaxValueLabel)
        tvMaxValueLabel.setText(mViewModel!!.maxValueLabel)
        requireView().findViewById<CheckBox>(R.id.cbYes).setOnClickListener(this)
        requireView().findViewById<CheckBox>(R.id.cbNo).setOnClickListener(this)
        val slider = requireView().findViewById<SeekBar>(R.id.slider)
        // The slider runs from 0 to the width of the range, and its progress is an offset from
        // minSliderValue; with min 1 and max 10 the max is 9, and progress 4 means a value of 5.
        slider.max = (mViewModel!!.maxSliderValue - mViewModel!!.minSliderValue)
        val tvAmount: TextView = requireView().findViewById(R.id.tvAmount)
        tvAmount.text = mViewModel!!.currentValue.toString()
        val seekbar = requireView().findViewById<SeekBar>(R.id.slider)
        // This is set before the change listener is attached, so restoring the position does not
        // report data by itself.
        seekbar.progress = (mViewModel?.progressValue ?: 0)

        requireView().findViewById<SeekBar>(R.id.slider).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Reads the progress back from the view and adds minSliderValue, so the stored
                // value is always inside the range, whether the user or code moved the slider.
                mViewModel!!.currentValue = mViewModel!!.minSliderValue + requireView().findViewById<SeekBar>(R.id.slider).progress
                requireView().findViewById<TextView>(R.id.tvAmount).text = mViewModel!!.currentValue.toString()

                registerDataListener?.onDataSet(collectPatientMeasurementData())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Rebuilds the checkbox state from the value: positive shows the amount with "yes" ticked,
        // 0 ticks "no", and -1 leaves both unticked.
        if (mViewModel!!.currentValue > 0) {
            requireView().findViewById<LinearLayout>(R.id.checkBoxContainer).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.AmountContainer).visibility = View.VISIBLE
            requireView().findViewById<CheckBox>(R.id.cbNo).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cbYes).isChecked = true
        } else {
            requireView().findViewById<LinearLayout>(R.id.checkBoxContainer).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.AmountContainer).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.cbNo).isChecked = mViewModel!!.currentValue == 0
            requireView().findViewById<CheckBox>(R.id.cbYes).isChecked = false
        }
        // A prefilled or restored answer, including 0, is reported to the host at once; an
        // unanswered -1 is not.
        if(mViewModel!!.currentValue >= 0) {
            updateData()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cbYes -> {
                if (requireView().findViewById<CheckBox>(R.id.cbYes).isChecked) {
                    requireView().findViewById<CheckBox>(R.id.cbNo).isChecked = false
                    requireView().findViewById<LinearLayout>(R.id.checkBoxContainer).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.AmountContainer).visibility = View.VISIBLE
                    // Choosing "yes" starts the amount at 1 without moving the slider.
                    mViewModel!!.currentValue = 1
                    requireView().findViewById<TextView>(R.id.tvAmount).text = mViewModel!!.currentValue.toString()
                }
                // The "yes" branch reports a value of 1 whether or not the box ended up ticked.
                mViewModel!!.currentValue = 1
                updateData()
            }
            R.id.cbNo -> {
                if (requireView().findViewById<CheckBox>(R.id.cbNo).isChecked) {
                    requireView().findViewById<CheckBox>(R.id.cbYes).isChecked = false
                    // Ticking no reports a value of 0.
                    mViewModel!!.currentValue = 0
                    updateData()
                } else {
                    // Unticking no returns to the unanswered state, with no pending measurement.
                    mViewModel!!.currentValue = -1
                    registerDataListener?.onDataSet(null)
                }
            }
        }
    }

    /**
     * Submits whatever currentValue holds now, including -1 if nothing was chosen.
     */
    override fun submit() {
        registerDataListener?.onDataSubmitted(collectPatientMeasurementData())
    }

    /**
     * Returns the screen to its unanswered state and tells the host there is nothing to save.
     */
    fun clear() {
        requireView().findViewById<CheckBox>(R.id.cbYes).isChecked = false
        requireView().findViewById<CheckBox>(R.id.cbNo).isChecked = false
        requireView().findViewById<LinearLayout>(R.id.checkBoxContainer).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.AmountContainer).visibility = View.GONE
        mViewModel?.currentValue = -1
        registerDataListener?.onDataSet(null)
    }

    // -1 means no answer has been given yet
    fun isInitialState(): Boolean {
        return mViewModel!!.currentValue == -1
    }

    private fun updateData() {
        registerDataListener?.onDataSet(collectPatientMeasurementData())
    }

    private fun collectPatientMeasurementData(): PatientMeasurement {
        // Builds a measurement holding only this view model's field
        val json = mapOf(mViewModel!!.fieldName to mViewModel!!.currentValue.toString()).toString()
        return Gson().fromJson(json, PatientMeasurement::class.java)
            .apply {
                locationType = "home"
                // The account must have at least one condition, because first() throws on an empty
                // list.
                conditionName = transplantApplication.accountManager.conditions.first()
                time = DateTimeFormatterHelper.getFormattedDateTimeForCmsString(Calendar.getInstance().time)
                source = "pMp-app-manual"
            }
    }

    /**
     * The first back press clears an answer, and a second one, now unanswered, passes to the
     * activity. Returning true always marks the press as handled here.
     */
    override fun onBackPressed(): Boolean {
        if (isInitialState()) {
            activity?.onBackPressed()
        } else {
            clear()
        }
        return true
    }

    /**
     * Used when the measurement is stored on the device instead of being sent: the host still gets
     * it as submitted, and the user is told with a long toast.
     */
    override fun onPatientMeasurementStored(patientMeasurement: PatientMeasurement?) {
        registerDataListener?.onDataSubmitted(patientMeasurement)
        Toast.makeText(activity, R.string.offline_measurement, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the fixed tag rather than the default object description.
     */
    override fun toString(): String {
        return TAG
    }

    companion object {
        const val TAG = "AddRangedDataFragment"
        const val STATE_ADD_RANGE_DATA_VIEW_MODEL = "state_add_range_data_view_model"
        const val ARG_ADD_RANGE_DATA_VIEW_MODEL = "arg_add_range_data_view_model"

        @JvmOverloads
        fun breathlessnessDataFragment(patientMeasurement: PatientMeasurement? = null): AddRangedDataFragment {
            val fragment = AddRangedDataFragment()
            val args = Bundle()

            val viewModel = AddRangedDataViewModel.breathlessnessViewModel()
            viewModel.currentValue = patientMeasurement?.breathlessness ?: -1
            args.putParcelable(ARG_ADD_RANGE_DATA_VIEW_MODEL, viewModel)
            fragment.arguments = args
            return fragment
        }

        @JvmOverloads
        fun diarrhoeaDataFragment(patientMeasurement: PatientMeasurement? = null): AddRangedDataFragment {
            val fragment = AddRangedDataFragment()
            val args = Bundle()

            val viewModel = AddRangedDataViewModel.diarrhoeaViewModel()
            viewModel.currentValue = patientMeasurement?.diarrhoea ?: -1
            args.putParcelable(ARG_ADD_RANGE_DATA_VIEW_MODEL, viewModel)
            fragment.arguments = args
            return fragment
        }
    }
}
