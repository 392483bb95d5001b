/*
 * Defines a skippable onboarding step for health reminders. Its title and subtitle are read from
 * string resources once, at construction.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.health_reminders.AddHealthRemindersFragment

class HealthRemindersStep(context: Context) : Step(
    skippable = true,
    title = context.getString(R.string.on_boarding_health_reminders_title),
    subtitle = context.getString(R.string.on_boarding_health_reminders_subtitle),
) {
    /**
     * Creates a new AddHealthRemindersFragment with no arguments on each call.
     */
    override fun getFragment(): BaseFragment {
        return AddHealthRemindersFragment()
    }
}
