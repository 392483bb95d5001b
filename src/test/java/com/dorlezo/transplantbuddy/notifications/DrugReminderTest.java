/*
 * Robolectric tests for medication reminders: the sync job that schedules alarms, the notification
 * an alarm raises, and snoozing it. The job is run by calling
 * NotificationScheduleService.onHandleWork on a worker thread through TestBackend, with a kidney
 * transplant patient logged in. Alarms are read back from the shadow AlarmManager and matched to
 * their receiver by the component of their saved PendingIntent. Receivers are invoked directly
 * with the intents those alarms or notification actions carry, in the order the system would
 * deliver them.
 */
package com.dorlezo.transplantbuddy.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.user.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DrugReminderTest {
    private TransplantApplication app;
    private NotificationManager notifications;
    /**
     * The shadow of the app's AlarmManager, shared by the tests and alarmTo to read scheduled
     * alarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        TestBackend.login("kidney-transplant");
        notifications = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Runs the job as JobIntentService does: on a worker thread, while Volley answers on the main looper. */
    private void runJob(Intent intent) {
        // The service is created but not started. Only its work method is run, with the given
        // intent.
        NotificationScheduleService service = Robolectric.buildService(NotificationScheduleService.class).create().get();
        TestBackend.runOnWorker(() -> service.onHandleWork(intent));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given receiver class, or
     * null when none does.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    @Test
    public void launcherStartsTheSyncThatSetsADailyAlarmPerDoseTime() {
        Calendar due = Calendar.getInstance();
        // A dose due five minutes ago has already passed today, so its next alarm falls on the
        // next day.
        due.add(Calendar.MINUTE, -5);
        // Locale.ENGLISH keeps the digits ASCII in the "HH:mm:00" form the schedules use.
        String time = String.format(Locale.ENGLISH, "%02d:%02d:00", due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        com.dorlezo.transplantbuddy.medication.MedicationTest.seed(time, DrugSchedule.INTERVAL_DAILY);
        // Two schedules at the same time, both daily.
        com.dorlezo.transplantbuddy.medication.MedicationTest.seed(time, DrugSchedule.INTERVAL_DAILY);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the main screen is what puts the sync job into the JobScheduler.
        assertEquals(NotificationScheduleService.class.getName(), app.getSystemService(JobScheduler.class)
                .getPendingJob(NotificationScheduleService.JOB_ID).getService().getClassName());

        runJob(new Intent(app, NotificationScheduleService.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmTo(DrugReminderNotificationHandler.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The next trigger is 24 h minus 5 min from now, 23 h 55 min, which is over 23 h.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 23 * 3600_000L);
        // Both doses share one time, so one alarm URI is stored.
        assertEquals(1, app.getSharedPreferences().getStringSet(NotificationScheduleService.PREF_ALARM_URIS, null).size());
        // The sync also schedules an alarm that runs the service again.
        assertNotNull(alarmTo(NotificationScheduleService.class));

        // The alarm goes off: one reminder for both doses, with Taken and (within 15 min) Snooze.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new DrugReminderNotificationHandler().onReceive(app, fired);
        // The notification's tag is the dose time string.
        Notification n = shadowOf(notifications).getNotification(time, DrugReminderNotificationHandler.NOTIFICATION_ID);
        assertEquals("drug_reminders", n.getChannelId());
        // The count of 2 is the two doses due together.
        assertEquals(2, n.number);
        assertEquals(app.getString(R.string.taken), n.actions[0].title.toString());
        assertEquals("all-taken", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("multiDrugAdherenceCategory")));

        // Snooze: the broadcast queues the service, which dismisses and fires again in 5 minutes.
        Intent snooze = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        new NotificationSnoozeHandler().onReceive(app, snooze);
        // The broadcast only queues the work, so the test runs the job itself with the same snooze
        // intent.
        runJob(snooze);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(alarms.getScheduledAlarms().contains(alarm)); // the daily alarm stays
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.getScheduledAlarms().stream()
                .filter(a -> a.type == AlarmManager.RTC_WAKEUP && a.interval == 0).findFirst().get();
        assertEquals(DrugReminderNotificationHandler.class.getName(), shadowOf(snoozed.operation).getSavedIntent().getComponent().getClassName());
        long inFive = snoozed.triggerAtTime - System.currentTimeMillis();
        // The window from 4 to 5 minutes allows for time passing between scheduling and this
        // check.
        assertTrue(inFive > 4 * 60_000 && inFive <= 5 * 60_000);
        assertEquals(app.getResources().getQuantityString(R.plurals.reminders_snoozed, 5, 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFirstSyncPostsARetryNotificationAndAReminderOffTodayIsNotShown() {
        // A wrong auth token makes the first sync fail, and the failure is shown as a notification
        // with a Retry action on the app_messages channel.
        app.getSharedPreferences().edit().putString(AccountManager.PREF_TOKEN_AUTH, "wrong").commit();
        runJob(new Intent(app, NotificationScheduleService.class));
        Notification error = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("app_messages", error.getChannelId());
        assertEquals(app.getString(R.string.retry), error.actions[0].title.toString());

        DrugSchedule later = new DrugSchedule();
        later.setTime("08:00:00");
        // A start date far in the future: the dose is not yet due today.
        later.setStartDate("2999-01-01");
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putParcelableArray(DrugReminderNotificationHandler.ARG_SCHEDULES, new DrugSchedule[]{later});
        new DrugReminderNotificationHandler().onReceive(app, new Intent().putExtra(DrugReminderNotificationHandler.ARG_SCHEDULES_BUNDLE, bundle));
        // Only the error notification remains, so the reminder for that schedule was not posted.
        assertEquals(1, shadowOf(notifications).size());
    }
}
