/*
 * Supplies the sign-up activity class, the surveys activity class and a question fragment. Each
 * method is open, so a subclass can return different screens.
 */
package com.dorlezo.transplantbuddy.utils.routing

import com.dorlezo.transplantbuddy.signup.SignUpActivity
import com.dorlezo.transplantbuddy.tasks.survey.BaseQuestionFragment
import com.dorlezo.transplantbuddy.tasks.survey.SurveysActivity

abstract class BaseFlavourBasedActivityRouter {
    open fun getSignUpEntryClass(): Class<*> {
        return SignUpActivity::class.java
    }

    open fun getSurveysActivityClass(): Class<*> {
        return SurveysActivity::class.java
    }

    /**
     * Despite its name, returns a new fragment instance on every call rather than a class.
     */
    open fun getQuestionFragmentClass(): BaseQuestionFragment {
        return BaseQuestionFragment()
    }
}
