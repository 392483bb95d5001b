/*
 * Defines an onboarding step that keeps every Step default, so it is skippable and has an empty
 * title and subtitle.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.on_boarding.dystonia.NextInjectionFragment

class NextInjectionStep : Step() {
    override fun getFragment(): BaseFragment {
        return NextInjectionFragment()
    }
}
