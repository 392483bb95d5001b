package com.dorlezo.transplantbuddy.notifications.adherence;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.RequestFuture;
import com.j256.ormlite.dao.Dao;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.RequestError;
import com.dorlezo.transplantbuddy.api.models.DrugScheduleAdherence;
import com.dorlezo.transplantbuddy.api.models.errors.AdherenceError;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.user.NotLoggedInException;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

/**
 * A job intent service which synchronises {@link DrugScheduleAdherence} objects from the local
 * database to the backend.
 */
public class AdherenceSyncService extends JobIntentService {
    /** Indicates that there are pending adherences to upload. */
    public static final String PREF_PENDING_ADHERENCES =
            "com.dorlezo.transplantbuddy.notifications.adherence.AdherenceSyncService" +
            ".pending_adherences";

    /** The unique ID for this job. */
    static final int JOB_ID = 1;

    /** The ID of the warning notification to show to the user. */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Returns the user's auth token.
     * @throws NotLoggedInException if the user isn't logged in.
     */
    public String getAuthToken() throws NotLoggedInException {
        return getTransplantApplication().getAccountManager().getProfileToken();
    }

    /** Returns the current transplant application. */
    public TransplantApplication getTransplantApplication() {
        return (TransplantApplication) getApplication();
    }

    /** Returns the current Volley request queue. */
    public RequestQueue getRequestQueue() {
        return VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Get references to required objects.
        TransplantApplication app = getTransplantApplication();
        // NotLoggedInException is not caught here, so it leaves onHandleWork before any row is
        // read or deleted.
        String authToken = getTransplantApplication().getAccountManager().getProfileToken();
        Dao<DrugScheduleAdherence, Integer> dao = null;

        try {
            // Iterate over all adherences...
            dao = app.getDatabaseManager().getModelDao(DrugScheduleAdherence.class);
            // Rows are sent one at a time, each blocking this worker thread until its request
            // completes.
            Iterator<DrugScheduleAdherence> adherences = dao.iterator();
            while (adherences.hasNext()) {
                DrugScheduleAdherence adherence = adherences.next();

                // Submit the adherence to the backend.
                try {
                    sendAdherences(adherence, authToken);
                } catch (RequestError e) {
                    String message = e.getMessage();
                    // A uniqueness error means the backend already holds this adherence, so it is
                    // treated as sent. Any RequestError still leads to deletion below, so that row
                    // is not retried.
                    if (!message.contains("This field must be unique")) {
                        onError(message);
                        e.printStackTrace();
                    }
                }

                // Delete this adherence from the database.
                dao.delete(adherence);
            }
            // Clear the pending adherences flag.
            app.getSharedPreferences().edit().putBoolean(PREF_PENDING_ADHERENCES, false).apply();
        } catch (SQLException | InterruptedException | ExecutionException
                | UnsupportedEncodingException e) {
            // Set a flag indicating pending adherences to upload.
            app.getSharedPreferences().edit().putBoolean(PREF_PENDING_ADHERENCES, true).apply();

            // Clean up the iterator.
            if (dao != null) {
                try {
                    // Releases the cursor left open when the loop exits by exception. A fully
                    // traversed ORMLite iterator closes itself. Rows not yet deleted stay for a
                    // later run.
                    dao.closeLastIterator();
                } catch (IOException ex) { }
            }

            // On other errors, show a notification to the user.
            if (!(e.getCause() instanceof NoConnectionError)) {
                // No-connection failures show nothing. The pending flag set above marks the
                // remaining rows.
                onError(e.getMessage());
            } else {
                // Retry once the network returns.
                getPackageManager().setComponentEnabledSetting(new ComponentName(this, ConnectivityChangeListener.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Shows a notification to the user on an unknown error.
     * @param description a description of the error.
     */
    void onError(String description) {
        String message = getString(R.string.could_not_record_adherence, description);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), "app_messages");
        builder.setContentTitle(getString(R.string.adherence_error))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_error);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        Notification notification = builder.build();
        NotificationManagerCompat notificationManagerCompat =
                NotificationManagerCompat.from(getApplicationContext());
        // The fixed tag and ID make each new error replace the previous notification instead of
        // stacking.
        notificationManagerCompat.notify("error", NOTIFICATION_ID, notification);
    }

    /**
     * Submits the given adherence to the backend.
     * @param adherence the adherence to send.
     * @param authToken the user's auth token.
     * @return the saved {@link DrugScheduleAdherence} object.
     */
    DrugScheduleAdherence sendAdherences(DrugScheduleAdherence adherence, String authToken)
            throws ExecutionException, InterruptedException, UnsupportedEncodingException,
            RequestError {
        RequestFuture<DrugScheduleAdherence> future = RequestFuture.newFuture();
        SubmitRequest<DrugScheduleAdherence> req = new SubmitRequest<>(
                Request.Method.POST, ApiConstants.ADHERENCE_API, authToken,
                adherence, future, future);
        getRequestQueue().add(req);

        try {
            // Blocks with no timeout. Volley delivers results on the main thread, so calling this
            // from the main thread would deadlock.
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ServerError) {
                // If the backend returned a specific 4xx error, process the error message.
                NetworkResponse networkResponse = ((ServerError) e.getCause()).networkResponse;
                // Only 400–499 are parsed, for example 409 / 100 == 4. A missing response or a 5xx
                // is rethrown unchanged.
                if (networkResponse != null && (networkResponse.statusCode / 100 == 4)) {
                    // Parse the JSON response from the backend.
                    String responseString = new String(networkResponse.data, "utf-8");
                    AdherenceError response = null;
                    try {
                        response = TransplantApplication.GSON.fromJson(responseString,
                                AdherenceError.class);
                    } catch (JsonParseException ex) { }
                    if (response != null) {
                        response.setAdherence(adherence);
                        throw new RequestError(response.getError(), response);
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Run this intent service with the given context.
     * @param context a Context of this application from which to start the service.
     */
    public static void run(Context context) {
        // JOB_ID must stay the same for every enqueue of this service.
        JobIntentService.enqueueWork(context, AdherenceSyncService.class, JOB_ID,
                new Intent(context, AdherenceSyncService.class));
    }
}
