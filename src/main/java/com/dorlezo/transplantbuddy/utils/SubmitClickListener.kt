/*
 * Callback run with the clicked view when a submit action happens.
 */
package com.dorlezo.transplantbuddy.utils

import android.view.View

interface SubmitClickListener {
    fun onSubmitClicked(view: View)
}
