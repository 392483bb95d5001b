package com.dorlezo.transplantbuddy.user;

/**
 * Exception thrown if we try to get current profile/condition and user hasn't logged in.
 *
 */

public class NotLoggedInException extends NullPointerException {
    /**
     * Extends NullPointerException, so it is unchecked. Any catch of NullPointerException also
     * catches it.
     */
    public NotLoggedInException() {
        super("User is not logged in");
    }
}
