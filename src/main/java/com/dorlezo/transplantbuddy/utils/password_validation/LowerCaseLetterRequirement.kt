/*
 * Passes when an ASCII a-z letter appears before the first line break, so letters with accents do
 * not count.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context

import com.dorlezo.transplantbuddy.R

class LowerCaseLetterRequirement : PasswordRequirement() {
    override val regex get() = "^(?=.*[a-z])".toRegex()

    override fun getDescription(context: Context): String {
        return context.getString(R.string.one_lower_case_letter)
    }
}
