package com.dorlezo.transplantbuddy

import android.os.Bundle

/**
 * Best base class for activities in the app - extend this class. Handles tracking all updated
 * screens in the UserTracker.
 */
open class TrackableActivity : BaseActivity() {
    /**
     * Default onCreate - will track all screens.
     *
     * @param savedInstanceState - Bundle - Saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Track whenever a user visits a screen
        sendScreenVisitedEvent()
    }

    /**
     * Sends a screen visit event, overridable.
     *
     */
    open fun sendScreenVisitedEvent() {
        // The screen name is this object's toString(), so a subclass that overrides toString
        // changes what gets tracked.
        transplantApplication.userTracker.screenVisited(this.toString())
    }
}
