/*
 * Defines a required onboarding step with no title or subtitle, so both keep Step's empty
 * defaults. Its screen is built from the held registrationData.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.on_boarding.consents.ConsentCheckFragment
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData

class ConsentStep(private val registrationData: RegistrationData) : Step(skippable = false) {
    override fun getFragment(): BaseFragment {
        return ConsentCheckFragment.newInstance(registrationData)
    }
}
