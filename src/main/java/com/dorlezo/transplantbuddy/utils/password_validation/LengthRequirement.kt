/*
 * Passes when the password starts with at least length characters, 8 by default, with no line
 * break among them.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context

import com.dorlezo.transplantbuddy.R

class LengthRequirement(private val length: Int = 8) : PasswordRequirement() {
    override val regex get() = ("^.{$length,}").toRegex()

    override fun getDescription(context: Context): String {
        // length is used as both the plural quantity and the format argument.
        return context.resources.getQuantityString(R.plurals.password_length, length, length)
    }
}
