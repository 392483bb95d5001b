/*
 * Tests the measurement-alert flow for a covid-19 account. MeasurementAlertsSynchronizeService
 * copies threshold alerts from TestBackend into the local database. MeasurementAlertsService
 * compares a posted reading with those thresholds and starts MeasurementAlertActivity when a value
 * is below one. That screen's buttons schedule, replace or cancel a health reminder alarm. setUp
 * logs in, lets MainActivity queue the sync job and runs it, so each test starts with thresholds
 * stored. The services' onHandleWork is called directly; the sync runs on a worker thread.
 */
package com.dorlezo.transplantbuddy.my_data.measurement_alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.MeasurementAlert;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils;
import com.dorlezo.transplantbuddy.notifications.HealthReminderNotificationHandler;
import com.dorlezo.transplantbuddy.notifications.adherence.AdherenceTest;
import com.dorlezo.transplantbuddy.notifications.adherence.ConnectivityChangeListener;
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotification;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class MeasurementAlertsTest {
    private TransplantApplication app;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        TestBackend.login("covid-19");
        // The launcher queues the threshold sync.
        Robolectric.buildActivity(MainActivity.class).setup();
        sync();
    }

    /** The queued sync, run as the job scheduler would: off the main thread. */
    private void sync() {
        // Fails unless a job for this service is pending under JOB_ID. This proves something
        // queued the sync before the test runs it.
        assertEquals(MeasurementAlertsSynchronizeService.class.getName(), app.getSystemService(JobScheduler.class)
                .getPendingJob(MeasurementAlertsSynchronizeService.JOB_ID).getService().getClassName());
        MeasurementAlertsSynchronizeService sync = Robolectric.buildService(MeasurementAlertsSynchronizeService.class).create().get();
        TestBackend.runOnWorker(() -> sync.onHandleWork(new Intent()));
    }

    /** Checks a posted reading as the queued alert job does; returns the alert screen it opened, if any. */
    private Intent check(String reading) {
        // The JSON is parsed into the model that the alert job receives as a Parcelable extra.
        PatientMeasurement pm = new Gson().fromJson(reading, PatientMeasurement.class);
        Robolectric.buildService(MeasurementAlertsService.class).create().get().onHandleWork(
                new Intent(app, MeasurementAlertsService.class).putExtra(MeasurementAlertsService.EXTRA_PATIENT_MEASUREMENT, pm));
        // Null when the check started no alert screen.
        return shadowOf(app).getNextStartedActivity();
    }

    private MeasurementAlertActivity open(Intent alert) {
        return Robolectric.buildActivity(MeasurementAlertActivity.class, alert).setup().get();
    }

    /**
     * Recovers the reminder the alarm would deliver. The pending intent must target the reminder
     * handler, and the reminder is a Parcelable nested inside a bundle extra.
     */
    private HealthReminderNotification scheduledReminder(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(HealthReminderNotificationHandler.class.getName(), fired.getComponent().getClassName());
        return fired.getBundleExtra(HealthReminderNotificationHandler.ARG_HEALTH_REMINDER_BUNDLE)
                .getParcelable(HealthReminderNotificationHandler.ARG_HEALTH_REMINDER);
    }

    @Test
    public void lowReadingOpensTheAlertAndRemindLaterSetsAReminder() {
        // pulse_ox 85 is under the synced threshold of 90, so the alert starts and an analytics
        // log line names oxygen_saturation.
        Intent alert = check("{\"pulse_ox\":85,\"heart_rate\":80}");
        assertEquals(MeasurementAlertActivity.class.getName(), alert.getComponent().getClassName());
        MeasurementAlert threshold = alert.getParcelableExtra(MeasurementAlertActivity.ARG_MEASUREMENT_ALERT);
        assertEquals(90f, threshold.getThreshold(), 0f);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("oxygen_saturation")));

        MeasurementAlertActivity activity = open(alert);
        // With no paired oximeter, the body uses the no-device message with the threshold
        // formatted as 90.
        assertEquals(app.getString(R.string.pulse_ox_below_threshold_no_device_alert_message, "90"),
                ((TextView) activity.findViewById(R.id.tvBody)).getText().toString());
        // Remind later must set an RTC_WAKEUP alarm five minutes ahead that deep-links to manual
        // entry. The 5 s tolerance covers the time between the click and the check.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.btnReminder).performClick();
        assertTrue(activity.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - before - 5 * 60_000L) < 5_000L);
        assertEquals("AddDataManually", scheduledReminder(alarm).getDeepLink());
    }

    @Test
    public void onlyAReadingBelowTheThresholdWarns() {
        // The comparison is strict: 90 does not warn and 89 does. A temperature reading starts no
        // alert.
        assertNull(check("{\"pulse_ox\":90}"));
        assertNull(check("{\"pulse_ox\":97}"));
        assertNull(check("{\"temperature\":39.5}"));
        assertTrue(check("{\"pulse_ox\":89}") != null);
    }

    @Test
    public void withAPairedOximeterTheReminderOpensItsTestAndOkCancelsIt() {
        // The oximeter flag is committed before the check. The alert then uses the device message,
        // and its reminder deep-links to the pulse-ox instructions.
        app.getSharedPreferences().edit().putBoolean(BluetoothUtils.DEVICE_IDENTIFIER_NONIN, true).commit();
        Intent alert = check("{\"pulse_ox\":80}");
        MeasurementAlertActivity first = open(alert);
        assertEquals(app.getString(R.string.pulse_ox_below_threshold_alert_message, "90"),
                ((TextView) first.findViewById(R.id.tvBody)).getText().toString());
        first.findViewById(R.id.btnReminder).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals("PulseOxInstruction", scheduledReminder(alarms.peekNextScheduledAlarm()).getDeepLink());

        // A second alert replaces the reminder rather than adding one; OK clears it.
        MeasurementAlertActivity second = open(alert);
        second.findViewById(R.id.btnReminder).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // OK on a third copy of the alert cancels the pending reminder, so no alarms are left.
        open(alert).findViewById(R.id.btnOK).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aSyncWithoutNetworkIsRetriedWhenTheNetworkReturns() throws Exception {
        // Local thresholds are wiped, so the counts below show only what the syncs stored.
        Dao<MeasurementAlert, ?> stored = app.getDatabaseManager().getModelDao(MeasurementAlert.class);
        stored.deleteBuilder().delete();
        // Offline, the sync stores nothing and enables the connectivity listener component to wait
        // for the network.
        AdherenceTest.offline(this::sync);
        assertEquals(0, stored.countOf());
        ComponentName listener = new ComponentName(app, ConnectivityChangeListener.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));
        // Pending jobs are cleared, so the job that sync() checks for must have been queued by the
        // network returning.
        app.getSystemService(JobScheduler.class).cancelAll();
        AdherenceTest.networkReturns(app);
        sync();
        // The retried sync stores the account's one threshold alert.
        assertEquals(1, stored.countOf());
    }
}
