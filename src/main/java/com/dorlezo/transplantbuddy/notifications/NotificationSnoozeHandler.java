/*
 * Forwards snooze broadcasts to NotificationScheduleService as queued work under its JOB_ID and
 * ignores any other action, so the snooze runs off the main thread.
 */
package com.dorlezo.transplantbuddy.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class NotificationSnoozeHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NotificationScheduleService.ACTION_SNOOZE.equals(intent.getAction())) {
            JobIntentService.enqueueWork(context, NotificationScheduleService.class, NotificationScheduleService.JOB_ID, intent);
        }
    }
}
