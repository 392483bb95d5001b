/*
 * Receives health reminder broadcasts and turns each one into either an on-screen activity or a
 * system notification, and it also handles that notification's two buttons. Alarm broadcasts carry
 * no action, so they reach handleNotification. The "not now" and "OK" buttons are PendingIntents
 * back to this same receiver with their own actions, so onReceive dispatches on the action. Every
 * path needs the reminder Parcelable wrapped in a Bundle under ARG_HEALTH_REMINDER_BUNDLE.
 * Notifications are keyed by the reminder URI as tag plus the fixed NOTIFICATION_ID, which lets
 * dismissNotification remove exactly one reminder's notification.
 */
package com.dorlezo.transplantbuddy.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.getsentry.raven.android.Raven
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotification
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotificationActivity
import com.dorlezo.transplantbuddy.tracker.NotificationAction

import java.text.ParseException

import org.json.JSONObject

/**
 * Broadcast Receiver for health reminder notifications.
 *
 * Clicking on a notification launches [HealthReminderNotificationActivity].
 */
class HealthReminderNotificationHandler : BroadcastReceiver() {

    /**
     * A null intent, a missing bundle or reminder, or a null context each throws
     * NullPointerException. The catch below reports it to Raven and swallows it, so the broadcast
     * ends with no notification and no crash.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent == null) {
                throw NullPointerException("Received null intent")
            }

            // The reminder is nested inside a Bundle extra rather than put directly on the intent,
            // and both the alarm intents and the button intents use this shape.
            val reminderBundle = intent.getParcelableExtra<Bundle>(ARG_HEALTH_REMINDER_BUNDLE)
            val healthReminder = reminderBundle?.getParcelable<HealthReminderNotification>(ARG_HEALTH_REMINDER)
                    ?: throw NullPointerException()

            if (context == null) {
                throw NullPointerException("Received null context")
            }

            // Both buttons dismiss the notification first. "Not now" does nothing else, while the
            // deep-link action also tracks the click and opens the link. Any other action,
            // including the null action of an alarm broadcast, shows the reminder.
            when (intent.action) {
                ACTION_NOT_NOW -> dismissNotification(context, healthReminder.uri.toString())
                ACTION_DEEP_LINK -> {
                    dismissNotification(context, healthReminder.uri.toString())
                    handleDeepLink(context, intent)
                }
                else -> handleNotification(context, healthReminder)
            }
        } catch (t: ParseException) {
            // Parse failures are reported and then rethrown wrapped, unlike null failures, which
            // end quietly.
            Raven.capture(t)
            throw RuntimeException(t)
        } catch (e: NullPointerException) {
            Raven.capture(e)
        }

    }

    private fun handleNotification(context: Context, healthReminderNotification: HealthReminderNotification) {
        // The cast requires the application class to be TransplantApplication, which is needed for
        // isAppOpen and userTracker.
        val application = context.applicationContext as TransplantApplication
        val reminderUri = healthReminderNotification.uri
        val notificationActivityIntent = Intent(context, HealthReminderNotificationActivity::class.java)
        notificationActivityIntent.data = reminderUri
        notificationActivityIntent.putExtra(ARG_HEALTH_REMINDER, healthReminderNotification)
        // The notification id extra is the reminder URI as a string, the same value used as the
        // tag when notifying and dismissing.
        notificationActivityIntent.putExtra(ARG_NOTIFICATION_ID, healthReminderNotification.uri.toString())
        // This is built before the branch, although only the background path uses it. Request code
        // 0 is shared by every reminder, but each reminder's intent has a different data URI, so
        // each gets its own PendingIntent and FLAG_UPDATE_CURRENT only refreshes its extras.
        val contentIntent = PendingIntent.getActivity(context, 0, notificationActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        // When the app reports itself open, the activity starts straight away and no notification
        // is posted. NEW_TASK is required to start an activity from a non-activity context.
        if (application.isAppOpen()) {
            notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(notificationActivityIntent)
        } else {
            showBackgroundNotification(context, contentIntent, healthReminderNotification)
        }
        // track received notification action
        val eventInfo = JSONObject().apply {
            put("Category", "actionReminderCategoryKey")
            put("Title", healthReminderNotification.message)
        }
        // The received event is tracked on both paths, after the activity or notification has been
        // handled.
        application.userTracker.notificationAction(NotificationAction.RECEIVED_NOTIFICATION, eventInfo,
                healthReminderNotification.message)
    }

    private fun showBackgroundNotification(context: Context, contentIntent: PendingIntent,
                                           healthReminderNotification: HealthReminderNotification) {
        // The expanded style sets only a big title. The collapsed title is the app name, and the
        // reminder title appears as the ticker.
        val style = NotificationCompat.InboxStyle().setBigContentTitle(healthReminderNotification.title)

        // The theme colour tints the notification and drives the LED, which is on for 2500 ms and
        // off for 1000 ms.
        val color = ContextCompat.getColor(context, R.color.theme_primary)
        val builder = NotificationCompat.Builder(context, "health_reminders")
                .setTicker(healthReminderNotification.title)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(healthReminderNotification.message)
                .setContentIntent(contentIntent)
                .setWhen(healthReminderNotification.timeStamp)
                .setColor(color)
                .setLights(color, 2500, 1000)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setStyle(style)
                .addAction(R.drawable.ic_notification_not_now, context.getText(R.string.not_now),
                        createNotNowPendingIntent(context, healthReminderNotification))
                .addAction(R.drawable.ic_notification_drug_taken, context.getText(R.string.ok),
                        createDeepLinkPendingIntent(context, healthReminderNotification))

        val notificationUtils = NotificationUtils(context)
        // Vibration patterns alternate wait and vibrate durations: wait 1000 ms, vibrate 1000,
        // pause 1000, vibrate 1000, pause 1000.
        val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000)

        if (notificationUtils.shouldVibrate()) {
            builder.setVibrate(pattern)
        }

        // The sound comes from user settings and is applied whether or not vibration is enabled.
        builder.setSound(Uri.parse(notificationUtils.notificationSound))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("health_reminders")
        }

        val notification = builder.build()

        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened. It
        // is set on the built Notification's flags, so it must come after build().
        if (notificationUtils.isContinuousSound()) {
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }

        val tag = healthReminderNotification.uri.toString()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with the same tag replaces that reminder's earlier notification instead of
        // stacking a second one. Different reminders coexist because their tags differ.
        notificationManager.notify(tag, NOTIFICATION_ID, notification)
    }

    /**
     * Both button intents target this receiver with the reminder URI as data. Their different
     * actions keep the two PendingIntents distinct from each other and from the alarm's.
     */
    private fun createDeepLinkPendingIntent(context: Context,
                                            healthReminderNotification: HealthReminderNotification): PendingIntent {
        val intent = Intent(context, HealthReminderNotificationHandler::class.java).apply {
            val reminderBundle = Bundle(2).apply {
                putString(ARG_NOTIFICATION_ID, healthReminderNotification.uri.toString())
                putParcelable(ARG_HEALTH_REMINDER, healthReminderNotification)
            }
            putExtra(ARG_HEALTH_REMINDER_BUNDLE, reminderBundle)
            action = ACTION_DEEP_LINK
            data = healthReminderNotification.uri
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createNotNowPendingIntent(context: Context,
                                          healthReminderNotification: HealthReminderNotification): PendingIntent {

        val intent = Intent(context, HealthReminderNotificationHandler::class.java).apply {
            val reminderBundle = Bundle(1).apply {
                putParcelable(ARG_HEALTH_REMINDER, healthReminderNotification)
            }
            action = ACTION_NOT_NOW
            putExtra(ARG_HEALTH_REMINDER_BUNDLE, reminderBundle)
            data = healthReminderNotification.uri
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The reminder is read again from the intent rather than passed in. If it is missing, the
     * throw lands in onReceive's NullPointerException handler.
     */
    private fun handleDeepLink(context: Context, intent: Intent) {
        val reminderBundle = intent.getBundleExtra(ARG_HEALTH_REMINDER_BUNDLE)
        val healthReminder = reminderBundle?.getParcelable<HealthReminderNotification>(ARG_HEALTH_REMINDER)
                ?: throw NullPointerException()
        val deepLink = healthReminder.deepLink

        // track the click action
        val message = healthReminder.message
        val eventInfo = JSONObject().apply {
            put("Link", deepLink)
        }
        (context.applicationContext as TransplantApplication).userTracker
                .notificationAction(NotificationAction.SELECT_ACTION, eventInfo, message)

        val deepLinkIntent = DeepLinkIntentFactory().createIntent(context, deepLink)

        // NEW_TASK is needed because the activity is started from the receiver's context rather
        // than from an activity.
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(deepLinkIntent)
    }

    companion object {
        const val TAG = "HealthReminderNotificationHandler"
        const val ARG_NOTIFICATION_ID = "notification_id"
        const val ARG_HEALTH_REMINDER = "health_reminder"
        const val ARG_HEALTH_REMINDER_BUNDLE = "health_reminder_bundle"
        /**
         * This id is shared by all reminder notifications, and only the per-reminder tag tells
         * them apart.
         */
        const val NOTIFICATION_ID = 2
        /**
         * These action strings are matched in onReceive. They also keep the button PendingIntents
         * distinct from one another.
         */
        const val ACTION_NOT_NOW = "not_now"
        const val ACTION_DEEP_LINK = "deep_link"

        /**
         * Dismiss an existing notification
         */
        fun dismissNotification(context: Context, tag: String) {
            // Cancels by tag and NOTIFICATION_ID together, so the tag must be the same reminder
            // URI string used when posting. A tag with no matching notification has no effect.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(tag, HealthReminderNotificationHandler.NOTIFICATION_ID)
        }
    }
}
