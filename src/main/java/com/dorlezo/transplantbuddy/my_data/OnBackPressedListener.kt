package com.dorlezo.transplantbuddy.my_data

/** Implemented by screens that handle the back button themselves. */
interface OnBackPressedListener {
    /**
     * Called for each back press; the caller interprets the returned Boolean.
     */
    fun onBackPressed(): Boolean
}
