/*
 * Base class for onboarding steps: it holds a skip flag and display texts, and subclasses supply
 * the screen.
 */
package com.dorlezo.transplantbuddy.on_boarding.steps

import com.dorlezo.transplantbuddy.BaseFragment

abstract class Step(
    val skippable: Boolean = true,
    val title: String = "",
    val subtitle: String = "",
) {
    abstract fun getFragment(): BaseFragment
}
