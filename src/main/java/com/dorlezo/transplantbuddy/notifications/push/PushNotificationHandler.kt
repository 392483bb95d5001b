/*
 * Receives incoming push broadcasts and the notification's own action broadcasts, and tells them
 * apart by intent action. A push that has a message is tracked as received. It then either opens
 * PushNotificationActivity at once when the app is open, or is posted as a notification keyed by a
 * tag taken from the fire time. The notification's dismiss and deep-link actions broadcast back
 * here carrying that tag, so the matching notification is cancelled, and the deep-link action also
 * tracks the selection and opens the link. Every notification shares NOTIFICATION_ID, so only the
 * tag distinguishes them.
 */
package com.dorlezo.transplantbuddy.notifications.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory
import com.dorlezo.transplantbuddy.notifications.NotificationUtils
import com.dorlezo.transplantbuddy.tracker.NotificationAction
import org.json.JSONObject

class PushNotificationHandler : BroadcastReceiver() {
    companion object {
        const val KEY_MESSAGE = "mp_message"

        const val ACTION_HANDLE_DEEP_LINK = "deep_link"
        const val ACTION_DISMISS = "dismiss"
        const val ARG_DEEP_LINK = "deep_link"
        const val ARG_PUSH_NOTIFICATION_TAG = "tag"
        const val ARG_MESSAGE = "title"
        const val TAG = "push_notification"
        /**
         * Notifications are identified by tag and id together, so with a fixed id, distinct tags
         * let several pushes stay visible at once.
         */
        const val NOTIFICATION_ID = 1

        fun dismissNotification(context: Context, tag: String?) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A null tag cancels only a notification that was posted without a tag.
            notificationManager.cancel(tag, NOTIFICATION_ID)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        // Any action other than the two this class sends to itself is treated as a new push.
        when (intent.action) {
            ACTION_HANDLE_DEEP_LINK -> {
                dismissNotification(context, intent.getStringExtra(ARG_PUSH_NOTIFICATION_TAG))
                handleDeepLink(context, intent)
            }
            ACTION_DISMISS -> {
                dismissNotification(context, intent.getStringExtra(ARG_PUSH_NOTIFICATION_TAG))
            }
            else -> {
                handleNotification(context, intent)
            }
        }
    }

    private fun handleNotification(context: Context, intent: Intent) {
        val message = intent.extras?.getString(KEY_MESSAGE)
        // A missing message drops the push silently, while a missing deep link only changes the
        // tracking extras and the buttons.
        val deepLink = intent.extras?.getString("^d")
        val fireTime = System.currentTimeMillis()

        if (message == null) return

        val extras = JSONObject()
        if (deepLink != null) {
            // Track the received notification by its deep link
            extras.put("Link", deepLink)
        } else {
            // No deep link, so track the received notification by its title
            extras.put("Title", message)
        }

        val transplantApplication = context.applicationContext as TransplantApplication

        // The fire time in milliseconds becomes the tag; for example, 1700000000000 gives the tag
        // "1700000000000". Two pushes in the same millisecond would share a tag, and the second
        // would replace the first.
        val tag = fireTime.toString()

        transplantApplication.userTracker.notificationAction(NotificationAction.RECEIVED_NOTIFICATION, extras)

        val pushNotificationIntent = PushNotificationActivity.intent(context, message, tag, deepLink)
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }

        // In the foreground the screen is shown without any notification, so there is nothing to
        // dismiss later.
        when (transplantApplication.isAppOpen) {
            true -> {
                context.startActivity(pushNotificationIntent)
            }
            false -> {
                showNotification(context, pushNotificationIntent, message, deepLink, tag, fireTime)
            }
        }
    }

    private fun showNotification(context: Context, pushNotificationIntent: Intent,
                                 message: String, deepLink: String?, tag: String, fireTime: Long) {
        val primaryColour = ContextCompat.getColor(context, R.color.theme_primary)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationStyle = NotificationCompat.InboxStyle().run {
            setBigContentTitle(message)
        }

        // PendingIntents are matched without their extras, so each push's tag goes in the data.
        pushNotificationIntent.data = Uri.fromParts("push", tag, null)
        // Every push uses request code 0, so uniqueness comes from the data URI, and
        // FLAG_UPDATE_CURRENT refreshes the extras if the same tag recurs.
        val launchPendingIntent = PendingIntent.getActivity(context, 0, pushNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // TAG is passed here as the notification channel id.
        val builder = NotificationCompat.Builder(context, TAG)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setColor(primaryColour)
                .setLights(primaryColour, 2500, 1000)
                .setCategory(Notification.CATEGORY_ALARM)
                .setWhen(fireTime)
                .setStyle(notificationStyle)
                .setContentIntent(launchPendingIntent)

        // Action buttons appear only when a deep link exists; without one, tapping the body still
        // opens PushNotificationActivity.
        if (deepLink != null) {
            val notNowPendingIntent = createDismissPendingIntent(context, tag)
            val okPendingIntent = createDeepLinkPendingIntent(context, deepLink, tag, message)
            builder.addAction(R.drawable.ic_notification_not_now, context.getText(R.string.not_now), notNowPendingIntent)
                    .addAction(R.drawable.ic_notification_drug_taken, context.getText(R.string.ok), okPendingIntent)
        }


        val notificationUtils = NotificationUtils(context)
        if (notificationUtils.shouldVibrate()) {
            // The pattern is in milliseconds and alternates between waiting and vibrating: wait
            // 1s, vibrate 1s, wait 1s, vibrate 1s, wait 1s.
            builder.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
        }

        val sound = Uri.parse(notificationUtils.notificationSound)
        builder.setSound(sound)

        val notification = builder.build()

        // FLAG_INSISTENT makes the sound repeat until the user responds to the notification.
        if (notificationUtils.isContinuousSound()) {
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }

        // Auto-cancel removes the notification when its body is tapped, while the action buttons
        // rely on the dismiss broadcasts instead.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        notificationManager.notify(tag, NOTIFICATION_ID, notification)
    }

    private fun createDismissPendingIntent(context: Context, tag: String): PendingIntent {
        val intent = Intent(context, PushNotificationHandler::class.java)
        intent.action = ACTION_DISMISS
        // The tag in the data URI keeps this push's broadcast PendingIntents distinct from those
        // of other pushes despite request code 0; the tag also travels as an extra so onReceive
        // can cancel the right notification.
        intent.data = Uri.fromParts("push", tag, null)
        intent.putExtra(ARG_PUSH_NOTIFICATION_TAG, tag)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createDeepLinkPendingIntent(context: Context, deepLink: String, tag: String, message: String): PendingIntent {
        val intent = Intent(context, PushNotificationHandler::class.java)
        intent.putExtra(ARG_PUSH_NOTIFICATION_TAG, tag)
        intent.putExtra(ARG_DEEP_LINK, deepLink)
        intent.putExtra(ARG_MESSAGE, message)
        intent.action = ACTION_HANDLE_DEEP_LINK
        intent.data = Uri.fromParts("push", tag, null)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun handleDeepLink(context: Context, intent: Intent) {
        // This extra is set by createDeepLinkPendingIntent, which is only called when a deep link
        // exists.
        val deepLink = intent.getStringExtra(ARG_DEEP_LINK)!!
        val message = intent.getStringExtra(ARG_MESSAGE)
        val deepLinkIntent = DeepLinkIntentFactory().createIntent(context, deepLink)
        // A new task is required because the activity is started from a receiver context that has
        // no activity task.
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val extras = JSONObject().apply {
            put("Link", deepLink)
        }
        val transplantApplication = context.applicationContext as TransplantApplication

        transplantApplication.userTracker.notificationAction(NotificationAction.SELECT_ACTION, extras, message)
        context.startActivity(deepLinkIntent)
    }
}
