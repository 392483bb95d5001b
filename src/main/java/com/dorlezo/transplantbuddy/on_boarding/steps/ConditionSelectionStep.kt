/*
 * Defines a required onboarding step that shows the condition picker. Its title comes from a
 * string resource, and its subtitle keeps Step's empty default.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.on_boarding.ConditionSelectionFragment
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData

class ConditionSelectionStep(
    context: Context,
    private val registrationData: RegistrationData,
    private val conditionTypes: Array<ConditionType>,
) : Step(
    skippable = false,
    title = context.getString(R.string.on_boarding_condition_picker_title),
) {
    /**
     * Hands the registrationData and conditionTypes held since construction to each fragment it
     * builds, so every new instance starts from the same inputs.
     */
    override fun getFragment(): BaseFragment {
        return ConditionSelectionFragment.newInstance(registrationData, conditionTypes)
    }
}
