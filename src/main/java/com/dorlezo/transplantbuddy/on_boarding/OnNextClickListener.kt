package com.dorlezo.transplantbuddy.on_boarding

/**
 * Interface the pieces of the onboarding should implement in order to be able to listen to the next button being
 * pressed.
 */
interface OnNextClickListener {
    /**
     * Called only while this listener is registered with the host activity.
     */
    fun onNextClick()
}
