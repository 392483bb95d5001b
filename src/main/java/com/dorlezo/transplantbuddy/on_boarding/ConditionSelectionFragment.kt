/*
 * Lets the user pick one condition type during onboarding by building one radio button per
 * ConditionType at runtime, and writes the chosen type's slug into the shared RegistrationData.
 * The data and the type list come from the arguments bundle set by newInstance, or from the
 * saved-instance bundle after recreation, which takes precedence. The checked-change listener is
 * attached before the buttons are built. Because of that order, restoring an earlier selection by
 * slug goes through the same listener that handles user taps. Pressing next asks the host activity
 * to update its steps and then advance.
 */
package com.dorlezo.transplantbuddy.on_boarding

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData

/**
 * Fragment to handle the selection of the user's condition type.
 */
class ConditionSelectionFragment : OnBoardingFragment() {

    /**
     * The ARG_ and STATE_ keys hold the same strings, so arguments and saved state share one
     * bundle layout.
     */
    companion object {
        private const val ARG_REGISTRATION_DATA = "registration_data"
        private const val ARG_CONDITION_TYPES = "condition_types"

        fun newInstance(
            registrationData: RegistrationData,
            conditionTypes: Array<ConditionType>
        ): ConditionSelectionFragment {
            val returnFragment = ConditionSelectionFragment()

            val bundle = Bundle()
            bundle.putParcelable(ARG_REGISTRATION_DATA, registrationData)
            bundle.putParcelableArray(ARG_CONDITION_TYPES, conditionTypes)

            returnFragment.arguments = bundle

            return returnFragment
        }

        const val STATE_REGISTRATION_DATA = "registration_data"
        const val STATE_CONDITION_TYPES = "condition_types"
    }

    /**
     * Null until it is read from arguments or saved state; the radio group listener writes the
     * chosen slug into it.
     */
    private var registrationData: RegistrationData? = null
    /**
     * Empty until loaded; if it stays empty, no radio buttons are created.
     */
    private var conditionTypes = arrayOf<ConditionType>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_condition_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Saved state wins over arguments, so a choice made before recreation is not reset to the
        // values the fragment was created with.
        if (savedInstanceState != null) {
            registrationData = savedInstanceState.getParcelable(STATE_REGISTRATION_DATA)
            savedInstanceState.getParcelableArray(STATE_CONDITION_TYPES)?.let {
                // The parcelable array comes back untyped, so each element is cast to the type
                // that newInstance stored.
                conditionTypes = it.map { type -> type as ConditionType }.toTypedArray()
            }
        } else if (arguments != null) {
            registrationData = requireArguments().getParcelable(ARG_REGISTRATION_DATA)
            requireArguments().getParcelableArray(ARG_CONDITION_TYPES)?.let {
                conditionTypes = it as Array<ConditionType>
            }
        }

        // Button ids equal ConditionType ids (set in createRadioButtons), so checkedId maps
        // straight back to its type; a programmatic check also lands here.
        requireView().findViewById<RadioGroup>(R.id.rgConditionTypes).setOnCheckedChangeListener { _, checkedId ->
            enableNextButton()
            val conditionType = conditionTypes.first { it.id == checkedId }
            registrationData!!.condition = conditionType.slug
        }

        if (conditionTypes.isNotEmpty()) {
            createRadioButtons()
        }
    }

    /**
     * Unlike the inherited enableNextButton(enable), this casts the activity directly, so a host
     * that is not an OnBoardingActivity throws ClassCastException.
     */
    private fun enableNextButton() {
        // Enable the button once an option is selected.
        val activity = requireActivity() as OnBoardingActivity
        activity.enableNextButton(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        registrationData?.let {
            outState.putParcelable(STATE_REGISTRATION_DATA, it)
        }
        // The type list is stored even when it is empty, while registrationData is stored only
        // when it is non-null.
        outState.putParcelableArray(STATE_CONDITION_TYPES, conditionTypes)
    }

    /**
     * Method that detects the [ConditionType] available and create the corresponding [AppCompatRadioButton]
     * inside the [RadioGroup].
     */
    private fun createRadioButtons() {
        // The progress bar covers the building of the buttons and is hidden again at the end of
        // this method.
        showProgressBar(true)
        for (conditionType in conditionTypes) {
            val radioButton =
                AppCompatRadioButton(requireActivity(), null, R.attr.greenRadioButton)
            radioButton.id = conditionType.id
            radioButton.text = conditionType.name
            radioButton.setPadding(
                0,
                resources.getDimension(R.dimen.period_selection_radio_group_marginTop).toInt(),
                0, resources.getDimension(R.dimen.period_selection_radio_group_marginBottom)
                    .toInt()
            )

            // ColorStateList uses the first state set that matches, so a disabled button is tinted
            // black and an enabled one uses radio_button_color.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled),
            )
            val colors = intArrayOf(
                Color.BLACK,
                resources.getColor(R.color.radio_button_color)
            )
            val myList = ColorStateList(states, colors)

            radioButton.buttonTintList = myList

            // Add radio button to ui
            requireView().findViewById<RadioGroup>(R.id.rgConditionTypes).addView(radioButton)
        }

        // Refresh the layout
        requireView().findViewById<RadioGroup>(R.id.rgConditionTypes).invalidate()
        requireView().findViewById<RadioGroup>(R.id.rgConditionTypes).visibility = View.VISIBLE

        // Restores an earlier choice: for a saved condition "x", the type whose slug is "x" is
        // checked by id. That check fires the listener, which writes the same slug back. An
        // unknown slug leaves nothing checked.
        registrationData?.condition?.let { condition ->
            val conditionType =
                conditionTypes.find { it.slug == condition }
            conditionType?.let {
                val view = requireView().findViewById<RadioGroup>(R.id.rgConditionTypes)
                view.check(it.id)
                enableNextButton()
            }
        }

        showProgressBar(false)
    }

    /**
     * updateSteps runs before nextStep so the host revises its steps before moving on; the
     * progress bar shown here is not hidden by this method.
     */
    override fun onNextClick() {
        val activity = requireActivity() as OnBoardingActivity
        showProgressBar(true)
        activity.updateSteps()
        nextStep()
    }

    override fun toString(): String {
        return "ConditionSelect"
    }
}
