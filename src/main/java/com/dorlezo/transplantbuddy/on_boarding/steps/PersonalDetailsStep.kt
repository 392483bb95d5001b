/*
 * Defines a required onboarding step with no title or subtitle. It passes the country list and the
 * registration data to PersonalDetailsFragment through the fragment's arguments.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.os.Bundle
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.api.models.Country
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.on_boarding.dystonia.PersonalDetailsFragment
import java.util.ArrayList

class PersonalDetailsStep(private val countries: ArrayList<Country>, private val registrationData: RegistrationData) : Step(skippable = false) {
    override fun getFragment(): BaseFragment {
        // The values are put into an arguments Bundle rather than a constructor, so the fragment
        // framework can keep them when it recreates the fragment.
        val args: Bundle = Bundle()
        args.putParcelableArrayList("countries", countries)
        args.putParcelable("registration_data", registrationData)
        val fragment = PersonalDetailsFragment()
        fragment.arguments = args
        return fragment
    }
}
