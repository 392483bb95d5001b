/*
 * Exercises health reminders end to end under Robolectric. It covers the settings list and editor,
 * the save to the test backend, the scheduling job that turns saved reminders into alarms, and the
 * handler that turns a fired alarm into a notification or a screen. Each test logs in afresh, then
 * drives the UI through helpers that open the reminders fragment, lay out a row and press update,
 * while seed and saved go straight to the backend through CalendarTest. runScheduleJob runs the
 * job's work by hand on a worker thread and returns the shadow alarm manager's list. Fired alarms
 * and notification actions are followed by replaying their saved intents into a new handler.
 */
package com.dorlezo.transplantbuddy.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.HealthReminder;
import com.dorlezo.transplantbuddy.api.models.HealthReminderAction;
import com.dorlezo.transplantbuddy.calendar.CalendarTest;
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity;
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotification;
import com.dorlezo.transplantbuddy.notifications.health_reminders.HealthReminderNotificationActivity;
import com.dorlezo.transplantbuddy.settings.SettingsActivity;
import com.dorlezo.transplantbuddy.settings.health_reminders.HealthRemindersFragment;
import com.dorlezo.transplantbuddy.settings.health_reminders.HealthRemindersViewHolder;
import com.dorlezo.transplantbuddy.settings.health_reminders.edit.EditHealthReminderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthRemindersTest {
    private TransplantApplication app;
    private SettingsActivity settings;
    private HealthRemindersFragment fragment;
    /**
     * Shadow of the application's alarm manager, read after each schedule job run.
     */
    private ShadowAlarmManager alarms;
    /**
     * Account returned by the login, used to reach this user's records in TestBackend.
     */
    private String email;

    @Before
    public void setUp() {
        // Called before the app instance is read; its return value is not kept.
        TestBackend.get();
        app = TransplantApplication.getInstance();
        // Each test starts logged in with the kidney-transplant argument, and the returned email
        // keys TestBackend.records.
        email = TestBackend.login("kidney-transplant");
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Launches settings and clicks the health reminders preference. It then waits until the
     * container holds HealthRemindersFragment and its list has an adapter, since neither is there
     * at once. Only then is fragment assigned.
     */
    private void openReminders() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(SettingsActivity.KEY_HEALTH_REMINDERS).performClick();
        TestBackend.await(() -> settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HealthRemindersFragment
                && ((RecyclerView) settings.findViewById(R.id.rvReminders)).getAdapter() != null);
        fragment = (HealthRemindersFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * RecyclerView creates no view holders until it is measured and laid out, so the list gets a
     * 1080 by 4000 area before the holder is looked up; a position outside the laid-out rows gives
     * null.
     */
    private HealthRemindersViewHolder row(int position) {
        RecyclerView list = settings.findViewById(R.id.rvReminders);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return (HealthRemindersViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Waits for the reminder_saved toast and then requires settings to be finishing. A refused
     * save never shows that toast, so aSaveTheServerRefusesShowsTheListAgain clicks the button
     * itself instead of calling this.
     */
    private void update() {
        settings.findViewById(R.id.btnUpdate).performClick();
        TestBackend.await(() -> app.getString(R.string.reminder_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());
    }

    /**
     * Posts one reminder straight to the backend, bypassing the UI, with the action id used both
     * inside the action and as the third argument.
     */
    private static void seed(int actionId, String time) {
        CalendarTest.submit(ApiConstants.REMINDER,
                new HealthReminder(null, new HealthReminderAction(actionId, null, null, null, null), actionId, time, null, 1));
    }

    /**
     * An empty array means no reminders are stored for the user.
     */
    private static HealthReminder[] saved() {
        return CalendarTest.fetch(ApiConstants.REMINDER, HealthReminder[].class);
    }

    /** Runs the job as JobIntentService does, on a worker thread, and returns the alarms it leaves. */
    private List<ShadowAlarmManager.ScheduledAlarm> runScheduleJob() {
        // Built through Robolectric so the service's onCreate runs before onHandleWork is called
        // directly.
        HealthRemindersScheduleService service = Robolectric.buildService(HealthRemindersScheduleService.class).create().get();
        TestBackend.runOnWorker(() -> service.onHandleWork(new Intent(app, HealthRemindersScheduleService.class)));
        // Returns every alarm the shadow holds after the run, not only those this run added.
        return alarms.getScheduledAlarms();
    }

    @Test
    public void anEnabledAndEditedReminderIsSavedAndGetsARepeatingAlarm() throws Exception {
        openReminders();
        HealthRemindersViewHolder first = row(0);
        assertEquals("Record your readings", first.getTvName().getText().toString());
        assertFalse(first.getSwitch().isChecked());
        // The switch is turned on first; the row click then starts the editor for a result, which
        // is captured next.
        first.getSwitch().performClick();
        row(0).getVRoot().performClick();

        ShadowActivity.IntentForResult edit = shadowOf(settings).getNextStartedActivityForResult();
        // The editor is built as a separate activity from the captured intent, since Robolectric
        // does not start it on its own.
        EditHealthReminderActivity editor = Robolectric.buildActivity(EditHealthReminderActivity.class, edit.intent).setup().get();
        Spinner frequency = editor.findViewById(R.id.spFrequency);
        assertEquals(30, frequency.getCount());
        // Index 2 comes back below as "Every 3 days", a saved interval of 3 and an alarm interval
        // of 3 * INTERVAL_DAY.
        frequency.setSelection(2);
        // The spinner reports a selection through a posted callback, so the main looper is
        // advanced before add is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        editor.findViewById(R.id.btnAdd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result is handed back to settings by hand, which lets the row show the new
        // frequency.
        shadowOf(settings).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Every 3 days", row(0).getTvFrequency().getText().toString());

        update();
        // Saving only queues the schedule job with JobScheduler, so the job is run by hand further
        // down.
        assertEquals(HealthRemindersScheduleService.class.getName(), app.getSystemService(JobScheduler.class)
                .getPendingJob(HealthRemindersScheduleService.JOB_ID).getService().getClassName());
        HealthReminder[] saved = saved();
        assertEquals(1, saved.length);
        assertEquals(3, (int) saved[0].getInterval());

        ShadowAlarmManager.ScheduledAlarm alarm = runScheduleJob().get(0);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.interval);
        // The alarm is RTC, not RTC_WAKEUP, and first fires at the next reminder date the backend
        // stored.
        assertEquals(saved[0].getNextReminderDate().getTime(), alarm.triggerAtTime);
    }

    @Test
    public void aSavedReminderIsListedOnAndSwitchingItOffDeletesItAndItsAlarm() {
        seed(2, "18:00:00");
        // The seeded reminder already yields one alarm before the UI is opened.
        assertEquals(1, runScheduleJob().size());
        openReminders();
        // The seeded action 2 shows as row 1, checked, while row 0 stays unchecked.
        assertFalse(row(0).getSwitch().isChecked());
        assertTrue(row(1).getSwitch().isChecked());
        row(1).getSwitch().performClick();
        update();
        assertEquals(0, saved().length);
        assertEquals(0, runScheduleJob().size());
        // After removal the stored set of alarm URIs still exists but is empty.
        assertTrue(app.getSharedPreferences().getStringSet(HealthRemindersScheduleService.PREF_HEALTH_REMINDER_ALARM_URIS, null).isEmpty());
    }

    @Test
    public void aSaveTheServerRefusesShowsTheListAgain() {
        seed(2, "18:00:00");
        openReminders();
        // Emptying this user's stored reminders before turning the switch off makes the backend
        // refuse the save.
        TestBackend.records(email, "reminders").clear();
        row(1).getSwitch().performClick();
        settings.findViewById(R.id.btnUpdate).performClick();
        // On failure the list becomes visible again and the activity stays open, instead of the
        // toast and finish that update() expects.
        TestBackend.await(() -> settings.findViewById(R.id.rvReminders).getVisibility() == View.VISIBLE);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aDueReminderIsANotificationWhenClosedAndAScreenWhenOpenAndOkOpensItsLink() {
        seed(1, "09:00:00");
        // The alarm's PendingIntent holds the intent the handler receives when the reminder is
        // due.
        Intent fired = shadowOf(runScheduleJob().get(0).operation).getSavedIntent();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // No activity is open, so the handler posts a notification rather than starting a screen.
        new HealthReminderNotificationHandler().onReceive(app, fired);
        // Reminder notifications share one id and differ by tag, the intent's data URI, so each is
        // found by its tag.
        String tag = fired.getData().toString();
        Notification n = shadowOf(notifications).getNotification(tag, HealthReminderNotificationHandler.NOTIFICATION_ID);
        assertEquals("health_reminders", n.getChannelId());
        assertEquals(HealthReminderNotificationActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("ReceivedNotification")));
        // Action 1 cancels this notification and starts AddDataActivity.
        new HealthReminderNotificationHandler().onReceive(app, shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(tag, HealthReminderNotificationHandler.NOTIFICATION_ID));
        assertEquals(AddDataActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With an activity set up, the same intent starts HealthReminderNotificationActivity
        // instead of notifying.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        new HealthReminderNotificationHandler().onReceive(app, fired);
        Intent shown = shadowOf(app).getNextStartedActivity();
        HealthReminderNotificationActivity screen = Robolectric.buildActivity(HealthReminderNotificationActivity.class, shown).setup().get();
        // The screen's title must equal the message of the reminder parcelled into its intent.
        HealthReminderNotification reminder = shown.getParcelableExtra(HealthReminderNotificationHandler.ARG_HEALTH_REMINDER);
        assertEquals(reminder.getMessage(), ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(AddDataActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notNowOnOneOfTwoReminderNotificationsDismissesThatOneOnly() {
        seed(1, "09:00:00");
        seed(1, "10:00:00");
        // Two seeds for one action at different times give two alarms, and so two notifications
        // with distinct tags.
        List<ShadowAlarmManager.ScheduledAlarm> due = runScheduleJob();
        assertEquals(2, due.size());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            new HealthReminderNotificationHandler().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        }
        String first = shadowOf(due.get(0).operation).getSavedIntent().getData().toString();
        String second = shadowOf(due.get(1).operation).getSavedIntent().getData().toString();
        Notification n = shadowOf(notifications).getNotification(first, HealthReminderNotificationHandler.NOTIFICATION_ID);
        // Action 0 cancels only the notification tagged like its own reminder, leaving the second
        // one posted.
        new HealthReminderNotificationHandler().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(first, HealthReminderNotificationHandler.NOTIFICATION_ID));
        assertNotNull(shadowOf(notifications).getNotification(second, HealthReminderNotificationHandler.NOTIFICATION_ID));
    }
}
