/*
 * Defines an onboarding step titled from a string resource. It passes no skippable flag, so it
 * keeps Step's default of true.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.sign_up_code.StudyCodeFragment

class StudyCodeStep(context: Context) : Step(
    title = context.getString(R.string.on_boarding_sign_up_code_title),
) {
    override fun getFragment(): BaseFragment {
        return StudyCodeFragment()
    }
}
