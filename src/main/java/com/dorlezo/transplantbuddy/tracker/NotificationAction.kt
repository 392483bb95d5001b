/*
 * Lists notification interactions, each carrying a fixed string key, passed to
 * UserTracker.notificationAction.
 */
package com.dorlezo.transplantbuddy.tracker

enum class NotificationAction(val key: String) {
    RECEIVED_NOTIFICATION("ReceivedNotification"),
    TAP_NOTIFICATION("TapNotification"),
    TAP_MED_REMINDER("TapMedReminder"),
    TAP_HEALTH_REMINDER("TapHealthReminder"),
    SELECT_ACTION("SelectNotificationAction"),
}
