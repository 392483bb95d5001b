/*
 * Keeps the daily reminder alarms in step with the user's drug schedules and handles snooze
 * requests, doing each piece of work on a JobIntentService worker thread. A plain intent fetches
 * schedules over Volley, cancels the alarms recorded in shared preferences, groups schedules by
 * next alarm time and sets one daily repeating alarm per group, recording each group's URI for the
 * next cancel. ACTION_CANCEL_ALARMS only cancels, and ACTION_SNOOZE dismisses the current reminder
 * and sets a one-shot alarm five minutes later. onHandleWork ends by arming a restart of this
 * service twelve hours later, so the sync repeats.
 */
package com.dorlezo.transplantbuddy.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.getsentry.raven.android.Raven;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.tracker.NotificationAction;
import com.dorlezo.transplantbuddy.utils.ScheduleUtils;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.ModelRequest;
import com.dorlezo.transplantbuddy.volley.StoredScheduleRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationScheduleService extends JobIntentService {
    /**
     * Job id that NotificationSnoozeHandler passes to enqueueWork.
     */
    public static final int JOB_ID = 2;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms between schedule syncs.
     */
    private static final long SYNC_FREQUENCY_MS = 12 * 60 * 60 * 1000;
    /**
     * Untagged id 1; reminders use the same number with a tag, so the two do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID_ERROR = 1;
    private static final int REQUEST_TIMEOUT_SEC = 60;
    /**
     * Preference key holding the string URIs of the alarms currently set; cancelAlarms reads it to
     * rebuild matching PendingIntents.
     */
    public static final String PREF_ALARM_URIS = "NotificationScheduleService.alarm-uris";
    public static final String ACTION_SNOOZE = "com.dorlezo.transplantbuddy.notifications.NotificationScheduleService.snooze";
    public static final String ACTION_CANCEL_ALARMS = "com.dorlezo.transplantbuddy.notifications.NotificationScheduleService.cancel-alarms";
    public static final int SNOOZE_DURATION_MIN = 5;
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    public static final int SNOOZE_DURATION_MS = SNOOZE_DURATION_MIN * 60 * 1000;
    public static final int MAX_SNOOZE_COUNT = 3;
    /**
     * Fetched on first use by getAlarmManager.
     */
    private AlarmManager alarmManager = null;

    @Override
    protected void onHandleWork(Intent intent) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any earlier failure notice before work starts; a new one is posted below if this
        // run fails too.
        mNotificationManager.cancel(NOTIFICATION_ID_ERROR);

        // A plain start intent has no action and maps to the empty string, which falls through to
        // the sync branch.
        String action = intent.getAction() == null ? "" : intent.getAction();
        switch (action) {

            case ACTION_CANCEL_ALARMS:
                cancelAlarms();
                break;

            case ACTION_SNOOZE:
                // The snooze intent built by createSnoozeIntent arrives here unchanged and carries
                // the schedules in this bundle.
                Bundle extras = intent.getBundleExtra(DrugReminderNotificationHandler.ARG_SCHEDULES_BUNDLE);
                Parcelable[] parcelableSchedules = extras.getParcelableArray(DrugReminderNotificationHandler.ARG_SCHEDULES);
                snoozeSchedules(Arrays.copyOf(parcelableSchedules, parcelableSchedules.length, DrugSchedule[].class));
                break;

            default:
                try {
                    // Fetching before cancelling means a failed request leaves the existing alarms
                    // in place.
                    DrugSchedule[] schedules = fetchSchedules();
                    cancelAlarms();
                    scheduleAlarms(schedules);

                } catch (InterruptedException | ExecutionException | TimeoutException | ParseException e) {
                    e.printStackTrace();

                    // The error notice appears only when no alarms are recorded, so a failed sync
                    // with older alarms still set stays silent.
                    if (!areNotificationsScheduled()) {
                        Intent retryIntent = new Intent(this, NotificationScheduleService.class);

                        Notification n = new NotificationCompat.Builder(this, "app_messages")
                                .setSmallIcon(R.drawable.ic_notification_error)
                                .setContentTitle(getString(R.string.app_name))
                                .setSubText(getString(R.string.count_not_schedule_reminders))
                                .setContentText(Utils.getHumanReadableError(e, getResources()))
                                .addAction(R.drawable.ic_notification_retry,
                                        getString(R.string.retry),
                                        PendingIntent.getService(this, 0, retryIntent, 0))
                                .build();

                        mNotificationManager.notify(NOTIFICATION_ID_ERROR, n);
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Raven.capture(e);
                }
        }

        // Runs after every branch that completes; the PendingIntent matches each time, so it
        // replaces the previous update alarm.
        scheduleAlarmUpdates();
    }

    /**
     * Blocks the worker thread for up to 60 seconds; the future serves as both success and error
     * listener, so a request error surfaces as ExecutionException.
     */
    DrugSchedule[] fetchSchedules() throws InterruptedException, ExecutionException, TimeoutException {
        TransplantApplication app = (TransplantApplication) getApplication();
        DatabaseManager dbManager = app.getDatabaseManager();
        String profileToken = app.getAccountManager().getProfileToken();
        if (profileToken == null) {
            throw new NullPointerException();
        }

        RequestFuture<DrugSchedule[]> reqFuture = RequestFuture.newFuture();
        ModelRequest<DrugSchedule[]> req = new StoredScheduleRequest(dbManager, ApiConstants.SCHEDULE_API, reqFuture, reqFuture).setAuthorizationToken(profileToken);
        req.setPriority(Request.Priority.LOW);

        VolleySingleton.getInstance(this).getRequestQueue().add(req);

        return reqFuture.get(REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    void scheduleAlarms(DrugSchedule[] schedules) throws ParseException {
        Set<String> scheduleAlarmUris = new HashSet<>(schedules.length);
        // Keyed by the exact next-alarm millisecond, so only schedules due at the same instant
        // share an alarm; e.g. two drugs at 08:00 give one alarm carrying two schedules.
        ArrayMap<Long, List<DrugSchedule>> hourlySchedules = new ArrayMap<>(schedules.length);

        // Group schedules by alarm time
        for (DrugSchedule sched : schedules) {
            long nextAlarmTimestamp = ScheduleUtils.getScheduleNextTimestamp(sched);

            if (!hourlySchedules.containsKey(nextAlarmTimestamp)) {
                hourlySchedules.put(nextAlarmTimestamp, new ArrayList<DrugSchedule>());
            }

            hourlySchedules.get(nextAlarmTimestamp).add(sched);
        }

        // Set alarm to notify each group of schedules
        for (long timestamp : hourlySchedules.keySet()) {
            List<DrugSchedule> currentSchedules = hourlySchedules.get(timestamp);

            // Use the URI of the first schedule to uniquely identify the pending intent
            // of the alarm.
            Uri uri = ScheduleUtils.createScheduleUri(currentSchedules.get(0));
            // Recorded so cancelAlarms can later rebuild an equal PendingIntent.
            scheduleAlarmUris.add(uri.toString());

            ScheduleAlarm(timestamp, currentSchedules, uri);
        }

        // Replaces the stored set wholesale; the sync branch cancels the previous alarms first.
        getSharedPreferences().edit().putStringSet(PREF_ALARM_URIS, scheduleAlarmUris).apply();
    }

    protected AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }

        return alarmManager;
    }

    PendingIntent getAlarmPendingIntent(Uri uri, DrugSchedule[] schedules) {
        return getAlarmPendingIntent(uri, schedules, 0);
    }

    private PendingIntent getAlarmPendingIntent(Uri uri, DrugSchedule[] schedules, int requestCode) {
        Intent intent = new Intent(this, DrugReminderNotificationHandler.class);
        intent.setData(uri);
        if (schedules != null) {
            Bundle bundle = new Bundle(1);
            bundle.putParcelableArray(DrugReminderNotificationHandler.ARG_SCHEDULES, schedules);
            intent.putExtra(DrugReminderNotificationHandler.ARG_SCHEDULES_BUNDLE, bundle);
        }

        // Alarm identity is the receiver, the data URI and the request code. Extras are not
        // compared, so cancelAlarms can pass null schedules and still match.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Repeats every 24 hours from the first timestamp on wall-clock time and wakes the device;
     * setting an equal PendingIntent again replaces the earlier alarm.
     */
    void ScheduleAlarm(long alarmTimestamp, Collection<DrugSchedule> schedules, Uri uri) {
        DrugSchedule[] arrSchedules = schedules.toArray(new DrugSchedule[schedules.size()]);
        getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, alarmTimestamp, AlarmManager.INTERVAL_DAY, getAlarmPendingIntent(uri, arrSchedules));
    }

    void cancelAlarms() {
        SharedPreferences sharedPref = getSharedPreferences();
        Set<String> alarmUris = sharedPref.getStringSet(PREF_ALARM_URIS, null);

        if (alarmUris != null) {
            AlarmManager alarmMgr = getAlarmManager();
            // Request code 0 matches the daily alarms only; snooze alarms set with request code 1
            // keep running.
            for (String uri : alarmUris) {
                alarmMgr.cancel(getAlarmPendingIntent(Uri.parse(uri), null));
            }

            // Dropping the key makes areNotificationsScheduled report false until the next
            // successful sync.
            sharedPref.edit().remove(PREF_ALARM_URIS).apply();
        }
    }

    SharedPreferences getSharedPreferences() {
        return ((TransplantApplication) getApplication()).getSharedPreferences();
    }

    /**
     * True only when at least one alarm URI is recorded.
     */
    boolean areNotificationsScheduled() {
        Set<String> alarmUris = getSharedPreferences().getStringSet(PREF_ALARM_URIS, null);

        return alarmUris != null && !alarmUris.isEmpty();
    }

    void scheduleAlarmUpdates() {
        Intent intent = new Intent(this, NotificationScheduleService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses the elapsed-realtime clock, so the 12 h wait is unaffected by wall-clock changes.
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SYNC_FREQUENCY_MS, pendingIntent);
    }

    private void snoozeSchedules(final DrugSchedule[] schedules) {
        // Removes the reminder tagged with this group's time before scheduling it again.
        DrugReminderNotificationHandler.dismissNotification(this, schedules[0].getTime());

        Uri uri = ScheduleUtils.createScheduleUri(schedules[0]);
        // Request code 1 keeps this one-shot alarm apart from the daily alarm that shares the URI;
        // with code 0 it would replace the repeating one.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + SNOOZE_DURATION_MS,
                getAlarmPendingIntent(uri, schedules, 1));

        // Toasts are shown from the main thread, so this is posted to its looper.
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        getResources().getQuantityString(R.plurals.reminders_snoozed, SNOOZE_DURATION_MIN,
                                SNOOZE_DURATION_MIN), Toast.LENGTH_SHORT).show();
            }
        });

        JSONObject attributes = new JSONObject();
        try {
            attributes.put("Action", "SNOOZE_ACTION");
        } catch (JSONException e) {
            e.printStackTrace();
            Raven.capture(e);
        }
        TransplantApplication app = (TransplantApplication) getApplication();
        app.getUserTracker().notificationAction(NotificationAction.SELECT_ACTION, attributes, app.getString(R.string.take_your_meds));
    }

    /**
     * Broadcast intent for the notification's snooze button; the action and per-group URI keep it
     * distinct, and NotificationSnoozeHandler forwards it to this service.
     */
    public static Intent createSnoozeIntent(Context context, Uri uri, DrugSchedule[] schedules) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArray(DrugReminderNotificationHandler.ARG_SCHEDULES, schedules);

        return new Intent(context, NotificationSnoozeHandler.class)
                .setAction(NotificationScheduleService.ACTION_SNOOZE)
                .setData(uri)
                .putExtra(DrugReminderNotificationHandler.ARG_SCHEDULES_BUNDLE, bundle);
    }
}
