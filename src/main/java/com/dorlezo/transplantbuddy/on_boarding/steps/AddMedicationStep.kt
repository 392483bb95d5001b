/*
 * Defines a skippable onboarding step whose title and subtitle are read from string resources
 * once, when it is constructed, and whose screen is a new AddMedicationFragment.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.medication.AddMedicationFragment

class AddMedicationStep(context: Context) : Step(
    skippable = true,
    title = context.getString(R.string.on_boarding_add_medication_title),
    subtitle = context.getString(R.string.on_boarding_add_medication_subtitle),
) {
    /**
     * Returns a fresh fragment with no arguments on every call.
     */
    override fun getFragment(): BaseFragment {
        return AddMedicationFragment()
    }
}
