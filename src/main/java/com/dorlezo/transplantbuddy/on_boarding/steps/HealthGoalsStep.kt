/*
 * Defines a skippable onboarding step whose title and subtitle are resolved from string resources
 * when it is constructed.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import android.content.Context
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.health_goals.HealthGoalsFragment

class HealthGoalsStep(context: Context) : Step(
    skippable = true,
    title = context.getString(R.string.on_boarding_health_goals_title),
    subtitle = context.getString(R.string.on_boarding_health_goals_subtitle),
) {
    /**
     * Builds a new HealthGoalsFragment, with no arguments, on each call.
     */
    override fun getFragment(): BaseFragment = HealthGoalsFragment()
}
