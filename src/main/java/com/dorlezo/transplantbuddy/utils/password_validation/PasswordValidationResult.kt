/*
 * Holds whether every requirement matched, along with the coloured feedback text.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.text.SpannableStringBuilder

class PasswordValidationResult(val valid: Boolean, val feedback: SpannableStringBuilder)
