/*
 * Turns a daily alarm broadcast into a drug reminder notification. onReceive unpacks the schedule
 * array that NotificationScheduleService attached to the alarm, keeps only the schedules
 * ScheduleUtils accepts for today, and, if any remain, logs a tracking event and posts one grouped
 * notification with an open action, a "taken" action and an optional snooze action. The
 * notification is tagged with the first schedule's time under the shared NOTIFICATION_ID, so
 * reminders for different times coexist and dismissNotification can cancel one by that time.
 * notificationColor is written by the two-argument showNotification before the three-argument one
 * reads it.
 */
package com.dorlezo.transplantbuddy.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getsentry.raven.android.Raven;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.notifications.adherence.AdherenceRecordActivity;
import com.dorlezo.transplantbuddy.tracker.NotificationAction;
import com.dorlezo.transplantbuddy.utils.ScheduleUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugReminderNotificationHandler extends BroadcastReceiver {
    private static final String TAG = "DrugNotificationHandler";
    /**
     * Shared id for every reminder; the tag passed to notify, not this id, tells reminders apart.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Extra key for the schedule array, used inside the alarm bundle and directly on the activity
     * intents.
     */
    public static final String ARG_SCHEDULES = "schedules";
    /**
     * Extra key of the Bundle that wraps the schedule array on alarm and snooze intents.
     */
    public static final String ARG_SCHEDULES_BUNDLE = "schedules-bundle";

    /**
     * Theme colour, resolved on each broadcast and read when the builder sets the accent and LED
     * colour.
     */
    int notificationColor;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received alarm broadcast");

        try {
            // A missing bundle or array ends up as a NullPointerException, which is reported below
            // without posting anything.
            DrugSchedule[] schedules = getDrugSchedulesExtra(intent);
            showNotification(context, schedules);

        } catch (ParseException e) {
            // A schedule that cannot be parsed is reported and then rethrown, so the receiver
            // fails instead of skipping the reminder quietly.
            Raven.capture(e);
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            Raven.capture(e);
        }
    }

    private void showNotification(Context context, DrugSchedule[] schedules) {
        // The alarm repeats daily, so it can fire on a day when none of its schedules apply; the
        // filter then returns an empty array and only a message is reported.
        if (schedules.length > 0) {

            try {
                JSONObject attributes = new JSONObject();
                // Separates single-drug reminders from grouped ones, e.g. two schedules due at
                // 08:00 give multiDrugAdherenceCategory.
                attributes.put("Category", schedules.length > 1 ? "multiDrugAdherenceCategory" : "singleDrugAdherenceCategory");
                ((TransplantApplication) context.getApplicationContext()).getUserTracker().notificationAction(NotificationAction.RECEIVED_NOTIFICATION, attributes);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // Must run before the helper below, which copies this field into the builder.
            notificationColor = context.getResources().getColor(R.color.theme_primary);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            showNotification(context, mNotificationManager, schedules);

        } else {
            Raven.capture("None of the medication is scheduled for today");
        }
    }

    static DrugSchedule[] getDrugSchedulesExtra(Intent intent) throws ParseException {
        // A Bundle is Parcelable, so the wrapper stored with putExtra is read back this way; if it
        // is absent, the next call throws NullPointerException.
        Bundle extras = intent.getParcelableExtra(ARG_SCHEDULES_BUNDLE);
        Parcelable[] parcelableSchedules = extras.getParcelableArray(ARG_SCHEDULES);

        if (parcelableSchedules == null) {
            throw new NullPointerException("Received null alarms");
        }

        // A Parcelable[] cannot be cast to DrugSchedule[], so the elements are copied into an
        // array of the right runtime type.
        DrugSchedule[] schedules = Arrays.copyOf(parcelableSchedules, parcelableSchedules.length, DrugSchedule[].class);
        // Today's date with hours, minutes and seconds set to zero, used as the day the schedules
        // are filtered against.
        Date timeMidnight = Calendar.getInstance().getTime();
        timeMidnight.setHours(0);
        timeMidnight.setMinutes(0);
        timeMidnight.setSeconds(0);
        List<DrugSchedule> todaysSchedules = ScheduleUtils.filterSchedules(schedules, timeMidnight);

        return todaysSchedules.toArray(new DrugSchedule[todaysSchedules.size()]);
    }

    // Helper for showing notification
    void showNotification(Context context, NotificationManager mNotificationManager, DrugSchedule[] schedules) {
        String contentString = context.getString(R.string.take_your_meds);

        // Used as the notification tag, so a reminder for 08:00 and one for 20:00 are separate
        // notifications and snooze can dismiss the right one.
        String notificationId = schedules[0].getTime();

        // The caller passes a non-empty array; the first schedule stands for the whole group in
        // the URI, tag, timestamp and snooze check.
        Uri uri = ScheduleUtils.createScheduleUri(schedules[0]);
        Intent intent = new Intent(context, AdherenceRecordActivity.class);
        intent.setData(uri);
        intent.putExtra(ARG_SCHEDULES, schedules);
        // Request code 0 is shared with okPendingIntent; the two stay distinct only because their
        // actions differ, and the per-schedule URI keeps groups apart.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Same target, data and extras as the content intent; only the action marks it as the
        // taken button.
        Intent intentOk = new Intent(intent);
        intentOk.setAction("all-taken");
        PendingIntent okPendingIntent =
                PendingIntent.getActivity(context, 0, intentOk, PendingIntent.FLAG_UPDATE_CURRENT);

        long timestamp;
        try {
            // If the time cannot be parsed, the notification is stamped with the current time
            // instead of the scheduled one.
            timestamp = ScheduleUtils.getScheduleTimestamp(schedules[0]);
        } catch (ParseException e) {
            e.printStackTrace();
            timestamp = System.currentTimeMillis();
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .setBigContentTitle(context.getString(R.string.take_your_meds));
        // One inbox line per drug, built from its toString.
        for (DrugSchedule drugSchedule : schedules) {
            inboxStyle.addLine(drugSchedule.getDrug().toString());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "drug_reminders")
                .setTicker(context.getString(R.string.take_your_meds))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentString)
                .setContentIntent(contentIntent)
                .setWhen(timestamp)
                .addAction(R.drawable.ic_notification_drug_taken, context.getText(R.string.taken), okPendingIntent)
                .setColor(notificationColor)
                .setLights(notificationColor, 2500, 1000)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setNumber(schedules.length)
                .setStyle(inboxStyle);

        NotificationUtils prefs = new NotificationUtils(context);
        if (prefs.shouldVibrate()) {
            // Pattern alternates waiting and vibrating: wait 1 s, vibrate 1 s, wait 1 s, vibrate 1
            // s, wait 1 s.
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        builder.setSound(Uri.parse(prefs.getNotificationSound()));

        // Snooze intent
        try {
            // The snooze button is offered only when ScheduleUtils allows it; a parse failure is
            // reported and the notification is still posted without it.
            if (ScheduleUtils.canSnooze(schedules[0])) {
                // The broadcast goes to NotificationSnoozeHandler, which hands the intent on to
                // NotificationScheduleService.
                PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 0,
                        NotificationScheduleService.createSnoozeIntent(context, uri, schedules),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_snooze, context.getText(R.string.snooze), snoozePendingIntent);
            }
        } catch (ParseException e) {
            Raven.capture(e);
        }

        Notification notification = builder.build();

        if (prefs.isContinuousSound()) {
            // Makes the sound repeat until the user responds to the notification.
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        // Tag plus id: a new reminder for the same time replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(notificationId, NOTIFICATION_ID, notification);
    }

    /**
     * Dismiss already showing drug notification notification.
     */
    public static void dismissNotification(Context context, String notificationID) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no tag, cancel targets the untagged notification with this id; a tagged reminder
        // needs the time it was posted with.
        if (notificationID == null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } else {
            mNotificationManager.cancel(notificationID, NOTIFICATION_ID);
        }
    }
}
