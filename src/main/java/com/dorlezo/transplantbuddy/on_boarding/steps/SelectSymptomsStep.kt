/*
 * Defines a required onboarding step with empty title and subtitle that shows a new
 * SelectSymptomsFragment.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms.SelectSymptomsFragment

class SelectSymptomsStep : Step(skippable = false) {
    override fun getFragment(): BaseFragment {
        return SelectSymptomsFragment()
    }
}
