/*
 * Passes when a digit 0-9 appears before the first line break, checked by a lookahead anchored at
 * the start.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context

import com.dorlezo.transplantbuddy.R

class NumberRequirement : PasswordRequirement() {
    override val regex get() = "^(?=.*\\d)".toRegex()

    override fun getDescription(context: Context): String {
        return context.getString(R.string.one_number)
    }
}
