package com.dorlezo.transplantbuddy

import androidx.fragment.app.DialogFragment

/**
 * Base dialog class for all DialogFragments.
 */
open class TrackableDialogFragment : DialogFragment() {
    override fun onResume() {
        super.onResume()

        // With a null context this resume records no visit; otherwise every resume records one.
        context?.let {
            // Track whenever a user visits a screen
            (it.applicationContext as TransplantApplication).userTracker.screenVisited(this.toString())
        }
    }
}
