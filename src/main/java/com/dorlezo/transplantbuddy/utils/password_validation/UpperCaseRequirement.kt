/*
 * Passes when an ASCII A-Z letter appears before the first line break, so letters with accents do
 * not count.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context

import com.dorlezo.transplantbuddy.R

class UpperCaseRequirement : PasswordRequirement() {
    override val regex get() = "^(?=.*[A-Z])".toRegex()

    override fun getDescription(context: Context): String {
        return context.getString(R.string.one_upper_case_letter)
    }
}
