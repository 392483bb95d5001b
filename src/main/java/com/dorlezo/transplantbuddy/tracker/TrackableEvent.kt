/*
 * Lists failure events, each carrying a fixed string key, passed to UserTracker.recordEvent.
 */
package com.dorlezo.transplantbuddy.tracker

enum class TrackableEvent(val key: String) {
    INCORRECT_CREDENTIALS("IncorrectCredentials"),
    INCORRECT_STUDY_ID("IncorrectStudyId"),
    INCORRECT_EMAIL_LOGIN("InvalidEmailFormat"),
    DEVICE_CONNECTION_FAILED("DeviceConnectionFailed")
}
