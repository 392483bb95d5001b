/*
 * Defines a required onboarding step whose title is the question text from a string resource, and
 * whose subtitle is left empty.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.rkd_question.RKDQuestionFragment

class RKDQuestionStep(context: Context) : Step(
    skippable = false,
    title = context.getString(R.string.rkd_question),
) {
    /**
     * Delegates creation to the fragment's own newInstance factory.
     */
    override fun getFragment(): BaseFragment {
        return RKDQuestionFragment.newInstance()
    }
}
