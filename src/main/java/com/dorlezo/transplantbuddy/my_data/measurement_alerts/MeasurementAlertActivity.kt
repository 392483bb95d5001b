/*
 * Shows a pulse-ox below-threshold alert and lets the user either dismiss it or be reminded later.
 * The MeasurementAlert arrives as an intent extra, or from saved state after recreation, and is
 * written back whenever state is saved. On either button, any alarm already set through the shared
 * uri is cancelled. The reminder button then sets an RTC_WAKEUP alarm that broadcasts a
 * HealthReminderNotification to HealthReminderNotificationHandler after the alert's delay in
 * minutes. Both the message text and the reminder's deeplink depend on whether a pulse oximeter is
 * paired.
 */
package com.dorlezo.transplantbuddy.my_data.measurement_alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.MeasurementAlert
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils
import com.dorlezo.transplantbuddy.notifications.HealthReminderNotificationHandler
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotification
import com.dorlezo.transplantbuddy.utils.Utils

import java.util.Calendar

class MeasurementAlertActivity : BaseActivity(), View.OnClickListener {

    private var measurementAlert: MeasurementAlert? = null

    /**
     * This fixed data uri is set on every alarm intent. Because intent matching ignores extras,
     * the PendingIntent built for cancelling matches the one built for scheduling.
     */
    @Suppress("SpellCheckingInspection")
    private val uri: Uri = Uri.fromParts(
        "transplant",
        PREF_MEASUREMENT_ALARM_URI,
        null
    )

    private val alarmManager: AlarmManager
        get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over the launch intent, so a recreated activity keeps the
        // alert it showed. If both yield null, the body text stays as laid out and any click just
        // finishes the activity.
        measurementAlert = when {
            savedInstanceState != null ->
                savedInstanceState.getParcelable(STATE_MEASUREMENT_ALERT)
            else ->
                intent.getParcelableExtra(ARG_MEASUREMENT_ALERT)
        }

        setContentView(R.layout.activity_measurement_alert)

        findViewById<Button>(R.id.btnOK).setOnClickListener(this)
        findViewById<Button>(R.id.btnReminder).setOnClickListener(this)

        measurementAlert?.let { alert ->
            val threshold = Utils.formattedFloatValue(alert.threshold)

            val application = getTransplantApplication()
            val bodyRes =
                when {
                    BluetoothUtils.hasPairedPulseOximeter(application.getSharedPreferences()) ->
                        R.string.pulse_ox_below_threshold_alert_message

                    else -> R.string.pulse_ox_below_threshold_no_device_alert_message
                }

            findViewById<TextView>(R.id.tvBody).text = getString(bodyRes, threshold)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_MEASUREMENT_ALERT, measurementAlert)
    }

    override fun onClick(view: View?) {
        measurementAlert?.let {
            val timeStampCalendar = Calendar.getInstance()
            // The reminder time is now plus the alert's delay in minutes; for example, a delay of
            // 30 at 10:00 gives 10:30.
            timeStampCalendar.add(Calendar.MINUTE, it.delay)
            val application = getTransplantApplication()
            val deeplink =
                when {
                    BluetoothUtils.hasPairedPulseOximeter(application.getSharedPreferences()) ->
                        "PulseOxInstruction"

                    else -> "AddDataManually"
                }

            val reminderNotification = HealthReminderNotification(
                getString(R.string.measurement_alert_pulse_ox_title),
                getString(R.string.measurement_alert_pulse_ox_body),
                deeplink,
                timeStampCalendar.timeInMillis,
                0
            )

            // This runs before either button's action, so a dismissal also clears a pending
            // reminder and a new reminder replaces any older one.
            cancelExistingAlert(reminderNotification)

            // View ids are compared against the two buttons; any other id leaves the activity open
            // after the cancel.
            when (view?.id) {
                findViewById<Button>(R.id.btnOK).id -> finish()
                findViewById<Button>(R.id.btnReminder).id -> scheduleAlert(reminderNotification)
            }
        } ?: run {
            finish()
        }
    }

    private fun scheduleAlert(healthReminderNotification: HealthReminderNotification) {
        val pendingIntent = getAlarmPendingIntent(healthReminderNotification)
        alarmManager.set(AlarmManager.RTC_WAKEUP, healthReminderNotification.timeStamp, pendingIntent)
        finish()
    }

    private fun cancelExistingAlert(reminderNotification: HealthReminderNotification) {
        alarmManager.cancel(getAlarmPendingIntent(reminderNotification))
    }

    private fun getAlarmPendingIntent(reminderNotification: HealthReminderNotification?): PendingIntent {
        val brcIntent = Intent(this, HealthReminderNotificationHandler::class.java)
        brcIntent.data = uri

        reminderNotification?.let {
            val bundle = Bundle(1)
            bundle.putParcelable("health_reminder", it)
            brcIntent.putExtra("health_reminder_bundle", bundle)
        }
        // Request code 0 and the fixed uri make every call resolve to the same PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest extras.
        return PendingIntent.getBroadcast(this, 0, brcIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object Companion {
        const val STATE_MEASUREMENT_ALERT = "state_measurement_alert"
        const val ARG_MEASUREMENT_ALERT = "arg_measurement_alert"
        internal const val PREF_MEASUREMENT_ALARM_URI: String = "MeasurementAlertsService.alarm-uri"
    }
}
