/*
 * Background job that keeps one repeating alarm per health reminder fetched from the server.
 * onHandleWork clears any error notification, then either cancels all alarms, or fetches the
 * reminder list, cancels the old alarms and schedules new ones. Alarm URIs are saved in shared
 * preferences so that a later run can rebuild matching PendingIntents and cancel them. Each alarm
 * fires a broadcast to HealthReminderNotificationHandler that carries the reminder.
 */
package com.dorlezo.transplantbuddy.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import androidx.core.app.JobIntentService

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.getsentry.raven.android.Raven
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.HealthReminder
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotification
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

import java.util.LinkedHashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class HealthRemindersScheduleService : JobIntentService() {

    /**
     * These are looked up on every access rather than stored, so they depend on the service's
     * context and application at call time.
     */
    private val alarmManager: AlarmManager
        get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val transplantApplication: TransplantApplication
        get() = application as TransplantApplication
    private val sharedPreferences: SharedPreferences
        get() = transplantApplication.sharedPreferences

    override fun onHandleWork(intent: Intent) {
        // Remove any prior error notifications
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This cancels by id with no tag, so the tagged reminder notifications posted by the
        // handler are untouched.
        notificationManager.cancel(NOTIFICATION_ID_ERROR)
        if (intent.action == ACTION_CANCEL) {
            cancelAlarms()
        } else {
            // Fetching comes before cancelling. If the request fails or times out, the exception
            // skips both later steps and the previous alarms stay scheduled.
            try {
                // We will always re-schedule the alarms. No state updates.
                // Fetch reminders
                val reminders = fetchReminders()
                // Cancel previous reminders, if any
                cancelAlarms()
                // Schedule new reminders
                scheduleAlarms(reminders)
            } catch (e: Exception) {
                Raven.capture(e)
                e.printStackTrace()
            }
        }
    }

    @Throws(InterruptedException::class, TimeoutException::class, ExecutionException::class)
    private fun fetchReminders(): Array<HealthReminder> {
        val profileToken = transplantApplication.accountManager.profileToken
        // Prepare the request future
        val future = RequestFuture.newFuture<Array<HealthReminder>>()
        val url = ApiConstants.REMINDER
        val request = AuthRequest(url, profileToken, Array<HealthReminder>::class.java, future, future)
        // The future serves as both the success and the error listener. The get below blocks this
        // worker thread for up to 60 seconds, and a server error surfaces as ExecutionException.
        request.priority = Request.Priority.LOW
        // Request data from server
        VolleySingleton.getInstance(this).requestQueue.add(request)
        // Wait for response
        return future.get(REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
    }

    private fun cancelAlarms() {
        // Get the previous reminder uris from prefs and cancel them
        val uris = sharedPreferences.getStringSet(PREF_HEALTH_REMINDER_ALARM_URIS, null)
        if (uris != null) {
            for (uri in uris) {
                // Only the data URI, component and action decide which PendingIntent matches.
                // Rebuilding it without the reminder extras therefore still cancels the stored
                // alarm.
                alarmManager.cancel(getAlarmPendingIntent(Uri.parse(uri), null))
            }
            // The set is cleared so that a cancel-only run leaves no stale URIs; scheduleAlarms
            // writes a fresh set.
            sharedPreferences.edit().remove(PREF_HEALTH_REMINDER_ALARM_URIS).apply()
        }
    }

    /**
     * Passing null builds an intent used only for matching. A non-null reminder is wrapped in a
     * Bundle, which is the shape onReceive expects. No action is set.
     */
    private fun getAlarmPendingIntent(uri: Uri,
                                      reminderNotification: HealthReminderNotification?): PendingIntent {
        val intent = Intent(this, HealthReminderNotificationHandler::class.java).apply {
            data = uri
            if (reminderNotification != null) {
                val result = Bundle(1).apply {
                    putParcelable(HealthReminderNotificationHandler.ARG_HEALTH_REMINDER, reminderNotification)
                }
                putExtra(HealthReminderNotificationHandler.ARG_HEALTH_REMINDER_BUNDLE, result)
            }
        }
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun scheduleAlarms(healthReminders: Array<HealthReminder>) {
        // Store and schedule new alarms
        val alarmUris: MutableSet<String> = LinkedHashSet()
        for (reminder in healthReminders) {
            // Missing fields fall back to empty strings, a start time of 0 and an interval of 1
            // day.
            val action = reminder.action?.name ?: ""
            val message = reminder.action?.message ?: ""
            val deepLink = reminder.action?.deepLink ?: ""
            val timeStamp = reminder.getNextReminderCalendarDate()?.timeInMillis ?: 0L
            val interval = reminder.interval ?: 1
            val healthReminderNotification = HealthReminderNotification(action, message, deepLink, timeStamp, interval)
            // The set drops duplicate URIs. Two reminders with the same URI share one
            // PendingIntent, so the later scheduling replaces the earlier alarm.
            alarmUris.add(healthReminderNotification.uri.toString())
            scheduleAlarm(healthReminderNotification)
        }
        // Store the uris which are used as ids to uniquely identify the alarms
        sharedPreferences.edit().putStringSet(PREF_HEALTH_REMINDER_ALARM_URIS, alarmUris).apply()
    }

    private fun scheduleAlarm(healthReminderNotification: HealthReminderNotification) {
        // The interval is widened to Long before multiplying: 30 days is 30 × 86,400,000 =
        // 2,592,000,000 ms, which is beyond Int's maximum of 2,147,483,647. RTC fires by
        // wall-clock time and does not wake the device.
        alarmManager.setRepeating(
                // Wall clock time
                AlarmManager.RTC,
                // Start time
                healthReminderNotification.timeStamp,
                // Repeat interval
                healthReminderNotification.interval.toLong() * DAY_IN_MILLISECONDS,
                // Unique uri for the notification alarm which also carries the alarm data with it
                getAlarmPendingIntent(healthReminderNotification.uri, healthReminderNotification)
        )
    }

    companion object {
        const val JOB_ID = 4
        const val PREF_HEALTH_REMINDER_ALARM_URIS = "HealthRemindersScheduleService.alarm-uris"
        const val REQUEST_TIMEOUT_SEC = 60
        const val NOTIFICATION_ID_ERROR = 1
        const val ACTION_CANCEL = "cancel"
        /**
         * This is 86,400,000 ms, which still fits in an Int.
         */
        const val DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000
    }
}
