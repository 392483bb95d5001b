/*
 * Concrete validator that adds no behaviour of its own and passes the same four default
 * requirements, in the same order, to the base class.
 */
package com.dorlezo.transplantbuddy.utils.password_validation

import android.content.Context

class PasswordRequirementsValidator(
    context: Context,
    requirements: List<PasswordRequirement> = arrayListOf(
        LengthRequirement(),
        UpperCaseRequirement(),
        LowerCaseLetterRequirement(),
        NumberRequirement()
    )
) : BasePasswordRequirementsValidator(context, requirements)
