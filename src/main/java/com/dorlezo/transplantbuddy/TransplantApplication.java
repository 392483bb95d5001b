package com.dorlezo.transplantbuddy;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.tracker.AppUserTracker;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.user.AccountManager;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.uri.UriMapper;

import io.intercom.android.sdk.Intercom;
import timber.log.Timber;

/**
 * The application object: owns the database, the account, the user tracker and the app
 * preferences, and does the start-up work the screens rely on.
 */
public class TransplantApplication extends Application {

    public static final Gson GSON = new Gson();

    private static TransplantApplication instance;

    private DatabaseManager databaseManager;
    private AccountManager accountManager;
    private UserTracker userTracker;
    /**
     * Activities between onStart and onStop; the app is open while this is above zero.
     */
    private int startedActivities = 0;

    public static TransplantApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Timber.plant(new Timber.DebugTree());

        databaseManager = new DatabaseManager(this);
        accountManager = new AccountManager(getSharedPreferences(), databaseManager);
        userTracker = new AppUserTracker();

        // The account and the More menu use Intercom's client. Without the workspace's keys it is
        // Intercom's inactive client, whose calls do nothing.
        Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id));
        DateTimeFormatterHelper.init(this);
        UriMapper.init(this);
        createNotificationChannels();
        registerActivityLifecycleCallbacks(new OpenActivitiesCounter());

        userTracker.enableTracking(null);
        userTracker.appOpen(this);
    }

    /**
     * The channels the notification builders post to (ids as written at those call sites).
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("app_messages",
                getString(R.string.channel_app_messages), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("drug_reminders",
                getString(R.string.channel_drug_reminders), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("health_reminders",
                getString(R.string.channel_health_reminders), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("push_notification",
                getString(R.string.channel_push_notification), NotificationManager.IMPORTANCE_DEFAULT));
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public UserTracker getUserTracker() {
        return userTracker;
    }

    /**
     * The app's preferences (the default shared preferences).
     */
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * True while one of the app's activities is started (visible).
     */
    public boolean isAppOpen() {
        return startedActivities > 0;
    }

    private class OpenActivitiesCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
}
