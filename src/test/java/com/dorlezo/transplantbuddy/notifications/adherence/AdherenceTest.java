/*
 * Tests the medication adherence flow. A drug reminder is posted, doses are marked taken or not,
 * kept locally as DrugScheduleAdherence rows, and uploaded by AdherenceSyncService to the backend.
 * Helpers post a reminder for two schedules due five minutes earlier, run the queued sync job by
 * hand on a worker thread after checking it was queued, and read local rows through the ORMLite
 * DAO. offline() and networkReturns() cut and restore the connection, showing that rows wait in
 * the database while ConnectivityChangeListener is enabled and are uploaded once it is turned off
 * again.
 */
package com.dorlezo.transplantbuddy.notifications.adherence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.app.JobIntentService;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.DrugScheduleAdherence;
import com.dorlezo.transplantbuddy.medication.MedicationTest;
import com.dorlezo.transplantbuddy.notifications.DrugReminderNotificationHandler;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdherenceTest {
    private TransplantApplication app;
    private NotificationManager notifications;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        email = TestBackend.login("kidney-transplant");
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** Runs the work with no network: every connection is refused (sent to a closed port). */
    public static void offline(Runnable work) throws IOException {
        // Binding to port 0 takes a free loopback port, and closing it at once leaves a port
        // nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ProxySelector online = ProxySelector.getDefault();
        // Every connection that consults the default ProxySelector is sent to that closed port and
        // refused.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed.getLocalPort())));
        try {
            work.run();
        } finally {
            // Restored in finally, so a failing work still leaves later code online.
            ProxySelector.setDefault(online);
        }
    }

    /** The system's connectivity broadcast once the network returns. */
    public static void networkReturns(Context app) {
        // Sends the CONNECTIVITY_ACTION broadcast with the current network info, then idles the
        // main looper so registered receivers run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two doses due five minutes ago; the alarm goes off and the reminder is posted. */
    private Notification remind() {
        Calendar due = Calendar.getInstance();
        // Five minutes back, formatted HH:mm:00: at 14:03 this gives 13:58:00, and at 00:02 it
        // wraps to 23:57:00.
        due.add(Calendar.MINUTE, -5);
        String time = String.format(Locale.ENGLISH, "%02d:%02d:00", due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        // Two identical daily schedules, so the reminder lists two doses.
        MedicationTest.seed(time, DrugSchedule.INTERVAL_DAILY);
        MedicationTest.seed(time, DrugSchedule.INTERVAL_DAILY);
        Bundle bundle = new Bundle();
        // The schedules travel as a parcelable array inside a nested bundle, the shape the handler
        // reads from its intent.
        bundle.putParcelableArray(DrugReminderNotificationHandler.ARG_SCHEDULES, MedicationTest.fetchSchedules());
        new DrugReminderNotificationHandler().onReceive(app, new Intent().putExtra(DrugReminderNotificationHandler.ARG_SCHEDULES_BUNDLE, bundle));
        // The reminder is tagged with the dose time string.
        return shadowOf(notifications).getNotification(time, DrugReminderNotificationHandler.NOTIFICATION_ID);
    }

    /** Runs the queued sync as JobIntentService does: on a worker thread, while Volley answers on the main looper. */
    private void sync() {
        assertEquals(AdherenceSyncService.class.getName(), app.getSystemService(JobScheduler.class)
                .getPendingJob(AdherenceSyncService.JOB_ID).getService().getClassName());
        // Fails unless a sync job is queued; cancelling all jobs afterwards makes the next sync()
        // call prove that a fresh one was queued.
        app.getSystemService(JobScheduler.class).cancelAll();
        AdherenceSyncService service = Robolectric.buildService(AdherenceSyncService.class).create().get();
        TestBackend.runOnWorker(() -> service.onHandleWork(new Intent()));
    }

    private Dao<DrugScheduleAdherence, Integer> rows() throws Exception {
        return app.getDatabaseManager().getModelDao(DrugScheduleAdherence.class);
    }

    @Test
    public void tappingTheReminderRecordsTheCheckedDosesAndUploadsThem() {
        Notification n = remind();
        AdherenceRecordActivity record = Robolectric.buildActivity(AdherenceRecordActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(record.getTitle().toString().startsWith("Medication due at "));
        assertTrue(record.findViewById(R.id.btnSnooze).isEnabled());
        ListView list = record.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Both doses start checked; clicking item 1 unchecks it, so one is recorded taken and one
        // not.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        shadowOf(list).performItemClick(1);
        record.findViewById(R.id.btnTaken).performClick();
        assertTrue(record.isFinishing());
        assertEquals(app.getString(R.string.notification_taken), ShadowToast.getTextOfLatestToast());
        // Recording clears the reminder notification.
        assertEquals(0, shadowOf(notifications).size());

        sync();
        List<JsonObject> stored = TestBackend.records(email, "adherence");
        assertEquals(2, stored.size());
        // The first uploaded record carries the schedule id of the first list item.
        assertEquals(((DrugSchedule) list.getItemAtPosition(0)).getId().intValue(), stored.get(0).get("schedule").getAsInt());
        assertTrue(stored.get(0).get("taken").getAsBoolean());
        assertFalse(stored.get(1).get("taken").getAsBoolean());
    }

    @Test
    public void takenFromTheReminderOfflineIsUploadedWhenTheNetworkReturns() throws Exception {
        Intent taken = shadowOf(remind().actions[0].actionIntent).getSavedIntent();
        // The activity started by action 0 finishes during setup.
        assertTrue(Robolectric.buildActivity(AdherenceRecordActivity.class, taken).setup().get().isFinishing());

        // With every connection refused, the sync keeps both rows locally and enables the
        // connectivity listener.
        offline(this::sync);
        assertEquals(2, rows().countOf());
        // A lost connection raises no error notification.
        assertEquals(0, shadowOf(notifications).size());
        ComponentName listener = new ComponentName(app, ConnectivityChangeListener.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));

        networkReturns(app);
        // The listener turns itself off once the network returns, and the check inside the next
        // sync() needs a newly queued job.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(listener));
        sync();
        assertEquals(0, rows().countOf());
        List<JsonObject> stored = TestBackend.records(email, "adherence");
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).get("taken").getAsBoolean() && stored.get(1).get("taken").getAsBoolean());
    }

    @Test
    public void aDoseSentTwiceIsDroppedQuietlyAndARefusedOneRaisesAnError() throws Exception {
        MedicationTest.seed("08:00:00", DrugSchedule.INTERVAL_DAILY);
        int schedule = MedicationTest.fetchSchedules()[0].getId();
        String now = ApiConstants.DATETIME_FORMATTER.format(new Date());
        rows().create(new DrugScheduleAdherence(schedule, true, now));
        rows().create(new DrugScheduleAdherence(schedule, true, now));
        // Two rows for the same schedule and time, plus one for a schedule id the backend rejects.
        rows().create(new DrugScheduleAdherence(schedule + 1000, true, now));
        // Queues the job that sync() then checks and runs.
        AdherenceSyncService.run(app);
        sync();
        assertEquals(0, rows().countOf());
        // The duplicate is dropped without error, so only one record is stored.
        assertEquals(1, TestBackend.records(email, "adherence").size());
        Notification error = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.adherence_error), error.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(error.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("does not exist"));
        // Only the refused row raises a notification, with the server's message in its text.
        assertEquals(1, shadowOf(notifications).size());
    }
}
