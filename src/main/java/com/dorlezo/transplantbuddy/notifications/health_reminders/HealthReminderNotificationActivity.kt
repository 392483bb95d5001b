/*
 * Shows a health reminder's message on a two-button screen and reports both the view and the
 * user's choice to the user tracker. onCreate restores the reminder from saved state or, on first
 * launch, from the extra that createIntent sets, and onSaveInstanceState writes it back. OK
 * reports a select action, opens the reminder's deep link and closes the screen, while Cancel only
 * closes it.
 */
package com.dorlezo.transplantbuddy.notifications.health_reminders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.getsentry.raven.android.Raven
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory
import com.dorlezo.transplantbuddy.tracker.NotificationAction
import kotlinx.android.synthetic.main.activity_health_reminder_notification.*
import org.json.JSONException
import org.json.JSONObject

class HealthReminderNotificationActivity : BaseActivity(), View.OnClickListener {


    private lateinit var healthReminderNotification: HealthReminderNotification

    companion object {
        /**
         * Both keys share the same string, but one is used in the saved-state bundle and the other
         * in intent extras, so they never meet.
         */
        const val STATE_HEALTH_REMINDER = "health_reminder"

        const val ARG_HEALTH_REMINDER = "health_reminder"

        @JvmStatic
        fun createIntent(context: Context, healthReminderNotification: HealthReminderNotification): Intent {
            return Intent(context, HealthReminderNotificationActivity::class.java)
                    .putExtra(ARG_HEALTH_REMINDER, healthReminderNotification)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_reminder_notification)

        if (savedInstanceState != null) {
            // This throws if the reminder is missing, so the activity must be started through
            // createIntent.
            healthReminderNotification = savedInstanceState.getParcelable(STATE_HEALTH_REMINDER)!!
        } else {
            healthReminderNotification = intent.getParcelableExtra(ARG_HEALTH_REMINDER)!!
        }

        val message = healthReminderNotification.message
        // The screen shows the message, not the title field, and the click handler later reads
        // this text back for tracking.
        tvTitle.text = message

        btnOK.setOnClickListener(this)
        btnCancel.setOnClickListener(this)

        val extras = JSONObject()
        // If building the JSON fails, the error is printed and reported, and tracking still goes
        // ahead with whatever extras were set.
        try {
            extras.put("Action", "VIEW_ACTION")
        } catch (e: JSONException) {
            e.printStackTrace()
            Raven.capture(e)
        }
        transplantApplication.userTracker.notificationAction(NotificationAction.TAP_NOTIFICATION, extras, message)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_HEALTH_REMINDER, healthReminderNotification)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCancel -> finish()
            R.id.btnOK -> {
                val extras = JSONObject()
                try {
                    extras.put("Action", "OPEN_ACTION")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Raven.capture(e)
                }
                transplantApplication.userTracker.notificationAction(NotificationAction.SELECT_ACTION, extras, tvTitle.text.toString())

                val intent = DeepLinkIntentFactory().createIntent(this, healthReminderNotification.deepLink)
                startActivity(intent)
                finish()
            }
        }
    }
}
