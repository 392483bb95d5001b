package com.dorlezo.transplantbuddy.notifications.adherence;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.android.volley.toolbox.ImageLoader;
import com.getsentry.raven.android.Raven;
import com.j256.ormlite.dao.Dao;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.DrugScheduleAdherence;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.notifications.DrugReminderNotificationHandler;
import com.dorlezo.transplantbuddy.notifications.NotificationScheduleService;
import com.dorlezo.transplantbuddy.tracker.NotificationAction;
import com.dorlezo.transplantbuddy.utils.ScheduleUtils;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity lets the user record their adherence with all their medication doses.
 * <p>This should be opened directly by clicking on the notification.</p>
 */
public class AdherenceRecordActivity extends BaseActivity implements View.OnClickListener {

    /** Supplied to immediately mark all schedules as taken and close the activity. */
    public static final String ACTION_MARK_ALL_AS_TAKEN = "all-taken";

    public static final String ARG_SCHEDULES = "schedules";

    /** The drug schedules to record adherence with. */
    private DrugSchedule[] drugSchedules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_taken);

        // Parse the schedules out of the intent extras.
        Parcelable[] parcelables = getIntent().getParcelableArrayExtra(ARG_SCHEDULES);
        // Copies into a DrugSchedule[] because the extra comes back as a plain Parcelable[], which
        // cannot be cast. A missing extra throws NullPointerException; an element that is not a
        // DrugSchedule throws ArrayStoreException.
        drugSchedules = Arrays.copyOf(parcelables, parcelables.length, DrugSchedule[].class);

        // Get the time to display for this set of notifications.
        String timeSlot;
        try {
            // Only the first schedule's time is read, so every schedule passed in must share one
            // time slot. An empty array throws here.
            timeSlot = Utils.SIMPLE_TIME_FORMAT.format(drugSchedules[0].getTimeParsed());
        } catch (ParseException e) {
            e.printStackTrace();
            Raven.capture(e);
            // On a parse failure the title still shows, with an empty time.
            timeSlot = "";
        }
        setTitle(getString(R.string.timeslot_notification, timeSlot));

        // Set up the "taken" and "snooze" button listeners.
        findViewById(R.id.btnSnooze).setOnClickListener(this);
        findViewById(R.id.btnTaken).setOnClickListener(this);

        // Initialise the list of drugs with an adapter and a checkbox list.
        ListView listView = (ListView) findViewById(R.id.list);
        ImageLoader imageLoader = VolleySingleton.getInstance(this).getImageLoader();
        listView.setAdapter(new ScheduleAdapter(this, drugSchedules, imageLoader));
        // Every row starts checked, so pressing "taken" without changes records all doses as
        // taken. onClick reads this checked state back.
        for (int idx = 0; idx < listView.getCount(); idx++) {
            listView.setItemChecked(idx, true);
        }

        // If the user has selected the "mark as taken" action, immediately mark as taken and
        // close the activity.
        if (ACTION_MARK_ALL_AS_TAKEN.equals(getIntent().getAction())) {
            try {
                // finish() inside registerTaken does not end onCreate, so the snooze and tracking
                // steps below still run.
                registerTaken(Arrays.asList(drugSchedules), Collections.<DrugSchedule>emptyList());
            } catch (SQLException e) {
                onError(e.getMessage(), e);
            }
        }

        // If the snooze button should be usable, enable it.
        try {
            // This is the only place the snooze button is enabled. If canSnooze throws, the button
            // keeps its state from the layout.
            if (ScheduleUtils.canSnooze(drugSchedules[0])) {
                findViewById(R.id.btnSnooze).setEnabled(true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Raven.capture(e);
        }

        // Track that we've opened this activity.
        JSONObject trackData = new JSONObject();
        try {
            trackData.put("Action", "VIEW_ACTION");
        } catch (JSONException e) {
            e.printStackTrace();
            Raven.capture(e);
        }
        getTransplantApplication().getUserTracker().notificationAction(NotificationAction
                .TAP_NOTIFICATION, trackData, getString(R.string.take_your_meds));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSnooze) {
            // Schedule this notification to be repeated later.
            JobIntentService.enqueueWork(
                    this,
                    NotificationScheduleService.class,
                    NotificationScheduleService.JOB_ID,
                    NotificationScheduleService.createSnoozeIntent(
                            this, getIntent().getData(), drugSchedules));
            // Snoozing records no adherence. Job ID 2 is used for NotificationScheduleService and
            // differs from AdherenceSyncService.JOB_ID, because each ID must stay tied to a single
            // service class.
            finish();  // Finish the activity.
        } else if (id == R.id.btnTaken) {
            // Assemble the list of taken and not-taken adherences.
            ListView adherencesTaken = (ListView) findViewById(R.id.list);
            Collection<DrugSchedule> taken = new ArrayList<>(adherencesTaken.getCount());
            Collection<DrugSchedule> notTaken = new ArrayList<>(adherencesTaken.getCount());
            // Each listed schedule goes into exactly one of the two lists, in adapter order.
            for (int idx = 0; idx < adherencesTaken.getCount(); idx++) {
                DrugSchedule schedule = (DrugSchedule) adherencesTaken.getItemAtPosition(idx);
                if (adherencesTaken.isItemChecked(idx)) {
                    taken.add(schedule);
                } else {
                    notTaken.add(schedule);
                }
            }

            // Register the "taken" statuses. On error, show a notification to the user.
            try {
                // On SQLException, registerTaken stops before finish(), so the activity stays
                // open.
                registerTaken(taken, notTaken);
            } catch (SQLException e) {
                onError(e.getMessage(), e);
            }

            // Track the action.
            JSONObject trackData = new JSONObject();
            try {
                trackData.put("Action", "TAKEN_ACTION");
            } catch (JSONException e) {
                e.printStackTrace();
                Raven.capture(e);
            }
            getTransplantApplication().getUserTracker().notificationAction(NotificationAction
                    .SELECT_ACTION, trackData, getString(R.string.take_your_meds));
        }
    }

    /**
     * Registers the given adherences.
     * @param taken a list of medication doses which the user did take.
     * @param notTaken a list of medication doses which the user didn't take.
     * @throws SQLException if a database exception occurs.
     */
    void registerTaken(Collection<DrugSchedule> taken, Collection<DrugSchedule> notTaken)
            throws SQLException {
        TransplantApplication app = getTransplantApplication();

        // Store in database in a single transaction.
        DrugScheduleAdherence[] adherences = buildAdherences(taken, notTaken);
        DatabaseManager manager = app.getDatabaseManager();
        SQLiteDatabase db = manager.getWritableDatabase();
        // Either all adherence rows are stored or none. If any create throws, endTransaction runs
        // without setTransactionSuccessful, rolls back, and the exception reaches the caller.
        db.beginTransaction();
        try {
            Dao<DrugScheduleAdherence, ?> dao = manager.getModelDao(DrugScheduleAdherence.class);
            for (DrugScheduleAdherence adherence : adherences) {
                dao.create(adherence);
            }
            // The sync service is queued only after this commit, so it reads the rows just
            // written.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Schedule adherences to be uploaded to the backend.
        AdherenceSyncService.run(this);

        // Show a toast to the user.
        Toast.makeText(this, R.string.notification_taken, Toast.LENGTH_SHORT).show();
        getTransplantApplication().getUserTracker().medicationTaken();

        // Dismiss the notification and finish the activity.
        dismissAdherenceNotification();
        finish();
    }

    /**
     * Converts the {@link DrugSchedule} objects into {@link DrugScheduleAdherence} objects ready
     * for uploading to the backend.
     * @param takenSchedules the schedules which the user records as having taken.
     * @param notTakenSchedules the schedules which the user records as not having taken.
     * @return a list of adherence objects to upload to the backend.
     */
    DrugScheduleAdherence[] buildAdherences(
            Collection<DrugSchedule> takenSchedules, Collection<DrugSchedule> notTakenSchedules) {
        // The recorded time, which is set to now.
        String time = ApiConstants.DATETIME_FORMATTER.format(Calendar.getInstance().getTime());

        // Taken entries come first and then not-taken ones, all sharing one timestamp. For
        // example, 2 taken and 1 not taken gives [true, true, false].
        DrugScheduleAdherence[] adherences = new DrugScheduleAdherence[
                takenSchedules.size() + notTakenSchedules.size()];
        int idx = 0;
        for (DrugSchedule schedule : takenSchedules) {
            // Each schedule must have a non-null id.
            adherences[idx] = new DrugScheduleAdherence(schedule.getId().intValue(), true, time);
            idx++;
        }
        for (DrugSchedule schedule : notTakenSchedules) {
            adherences[idx] = new DrugScheduleAdherence(schedule.getId().intValue(), false, time);
            idx++;
        }
        return adherences;
    }

    /**
     * Dismisses the adherence notification for this reminder.
     */
    void dismissAdherenceNotification() {
        // The notification is keyed by the first schedule's time, which again assumes a single
        // shared time slot.
        DrugReminderNotificationHandler.dismissNotification(this, drugSchedules[0].getTime());
    }
}
