/*
 * Checks a password against an ordered list of requirements and builds coloured feedback text. The
 * text starts with a dark blue title, followed by one line per requirement, green when its regex
 * matches and red when it does not. The result is valid only when every requirement matched.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import com.dorlezo.transplantbuddy.R

abstract class BasePasswordRequirementsValidator(
    val context: Context,
    protected val requirements: List<PasswordRequirement> = arrayListOf(
        LengthRequirement(),
        UpperCaseRequirement(),
        LowerCaseLetterRequirement(),
        NumberRequirement(),
    )
) {
    open fun validate(context: Context, password: String): PasswordValidationResult {
        // Counts down once for each matched requirement. For example, "Abcdefg" fails only the
        // default length of 8, which leaves 1, so the result is invalid. An empty list starts at 0
        // and is therefore valid.
        var notSatisfied = requirements.size
        val formattedFeedback = SpannableStringBuilder()

        val title = SpannableString(context.getString(R.string.password_requirements_title))
        formattedFeedback.append(title)
        formattedFeedback.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.dark_blue)),
            0,
            title.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        requirements.forEach {
            var color = if (it.regex.containsMatchIn(password)) {
                notSatisfied -= 1
                R.color.green
            } else {
                R.color.red
            }
            val colorSpan = ForegroundColorSpan(context.resources.getColor(color))

            // Taken before the newline is appended, so the colour span covers both the line break
            // and the description.
            val start = formattedFeedback.length

            formattedFeedback.append("\n")
            formattedFeedback.append(it.getDescription(context))

            formattedFeedback.setSpan(colorSpan, start, formattedFeedback.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }

        return PasswordValidationResult(
            notSatisfied == 0,
            formattedFeedback
        )
    }
}
