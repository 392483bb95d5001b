/*
 * Pairs a regex that a password must contain with its localized description.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context

import kotlin.text.Regex

abstract class PasswordRequirement {

    abstract val regex: Regex

    abstract fun getDescription(context: Context): String
}
