/*
 * Defines a required onboarding step for user registration. Its title comes from a string
 * resource, and its subtitle keeps Step's empty default.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.registration.RegistrationFragment

class UserRegistrationStep(context: Context, private val registrationData: RegistrationData) : Step(
    skippable = false,
    title = context.getString(R.string.user_registration_step_title)
) {
    /**
     * Passes the registrationData held since construction into every RegistrationFragment it
     * creates through newInstance.
     */
    override fun getFragment(): BaseFragment {
        return RegistrationFragment.newInstance(registrationData)
    }

}
