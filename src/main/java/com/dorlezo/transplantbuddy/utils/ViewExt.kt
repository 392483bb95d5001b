/*
 * Marks a label as required by appending " *" and colouring that part. For "Name" the result is
 * "Name *", with the span covering indexes 4 to 6.
 */
package com.dorlezo.transplantbuddy.utils

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.annotation.ColorInt

fun TextView.appendAsterisk(@ColorInt color: Int) {
    val requiredText = "$text *"
    val requiredLength = "$text *".length
    val spannable = SpannableString(requiredText)
    // indexOf finds the first " *", so text that already contains one is coloured from there on.
    spannable.setSpan(
        ForegroundColorSpan(color),
        requiredText.indexOf(" *"),
        requiredLength,
        0
    )
    text = spannable
}
