/*
 * Keeps the logged-in session in SharedPreferences and the patient and user records in an ORMLite
 * database, and links the patient to Intercom. setUserProfile writes the database rows and then
 * the preference keys. The getters read those keys back and throw the unchecked
 * NotLoggedInException when one is missing, and getPatient uses the stored profile id to load the
 * Patient row. clearLogin ends a session: it deletes drug schedule rows, removes most keys,
 * enqueues cancel work for both notification services, logs out of Intercom and posts a
 * LogoutEvent.
 */
package com.dorlezo.transplantbuddy.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.dorlezo.transplantbuddy.api.models.CmsUser;
import com.dorlezo.transplantbuddy.api.models.Condition;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.event_bus.LogoutEvent;
import com.dorlezo.transplantbuddy.notifications.DrugReminderNotificationHandler;
import com.dorlezo.transplantbuddy.notifications.HealthRemindersScheduleService;
import com.dorlezo.transplantbuddy.notifications.NotificationScheduleService;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Contains information about user logged in and currently selected profile.
 */

public class AccountManager {

    /**
     * Read only through isPatient and isFriend, where a missing value counts as a patient.
     */
    private static final String PREF_IS_FRIEND = "is_friend";

    public static final String PREF_USERNAME = "username";
    public static final String PREF_TOKEN_AUTH = "token";
    public static final String PREF_CONDITION_NAME = "condition_name";
    public static final String PREF_CONDITION_TYPE_NAME = "condition_type_name";
    public static final String PREF_PROFILE_ID = "profile_id";
    public static final String PREF_PATIENTS_NAME = "patients_name";

    private final SharedPreferences preferences;
    private final DatabaseManager databaseManager;

    public AccountManager(final SharedPreferences preferences, final DatabaseManager databaseManager) {
        this.preferences = preferences;
        this.databaseManager = databaseManager;
    }

    public void setUserProfile(final Patient patient, final String token) throws SQLException {
        // This overload marks the session as a patient, not a friend.
        setUserProfile(patient, token, false);
    }

    public void setUserProfile(final Patient patient, final String token, final boolean is_friend) throws SQLException {
        final String username = patient.getCmsUser().getEmail();
        // Checked before anything is written, so a patient without conditions leaves both the
        // database and preferences untouched.
        if(!patient.hasConditions()){
            throw new IllegalStateException("Patient doesn't have any condition");
        }

        final Condition[] conditions = patient.getConditions();

        // The database rows are written first, so an SQLException here propagates before any
        // preference is changed.
        saveProfile(patient);

        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(PREF_USERNAME, username);
        prefsEditor.putString(PREF_TOKEN_AUTH, token);
        // Only the first condition is stored; getConditions later wraps this single name in a set.
        prefsEditor.putString(PREF_CONDITION_NAME, conditions[0].getName());
        if(conditions[0].getType() != null){ // condition type field is optional and can be null
            prefsEditor.putString(PREF_CONDITION_TYPE_NAME, conditions[0].getType().getName());
        }
        prefsEditor.putInt(PREF_PROFILE_ID, patient.getId());
        prefsEditor.putString(PREF_PATIENTS_NAME, patient.getCmsUser().getFirstName());
        prefsEditor.putBoolean(PREF_IS_FRIEND, is_friend);
        // apply() persists in the background, but the new values are visible to the getters at
        // once.
        prefsEditor.apply();
    }

    public void saveProfile(Patient patient) throws SQLException {
        final Dao<CmsUser, ?> cmsUserDao = databaseManager.getModelDao(CmsUser.class);
        final Dao<Patient, ?> patientDao = databaseManager.getModelDao(Patient.class);

        // createOrUpdate inserts or updates by id, so saving the same patient again overwrites its
        // rows instead of adding new ones.
        cmsUserDao.createOrUpdate(patient.getCmsUser());
        patientDao.createOrUpdate(patient);
    }

    public List<String> getUsernames() throws SQLException {
        final Dao<CmsUser, ?> cmsUserDao = databaseManager.getModelDao(CmsUser.class);
        // Raw SQL on the table named user; each result row is a String array whose first element
        // is the email, and DISTINCT drops repeated emails. An empty table gives an empty list.
        final GenericRawResults<String[]> usernames = cmsUserDao.queryRaw("select distinct email from user");
        final List<String> result = new ArrayList<>();
        for (String[] s: usernames) {
            result.add(s[0]);
        }
        return result;
    }

    public String getProfileToken() throws NotLoggedInException {
        final String token = preferences.getString(PREF_TOKEN_AUTH, null);
        if(token == null) {
            throw new NotLoggedInException();
        }

        return token;
    }

    public boolean isLoggedIn() {
        // Only the token key is checked; the profile id may still be absent, in which case
        // getPatient throws.
        return preferences.contains(PREF_TOKEN_AUTH);
    }

    public boolean isPatient() {
        // isPatient and isFriend always return opposite values; with no stored flag, as after
        // clearLogin, the user counts as a patient.
        return !preferences.getBoolean(PREF_IS_FRIEND, false);
    }

    public boolean isFriend() {
        return preferences.getBoolean(PREF_IS_FRIEND, false);
    }

    @Deprecated
    public String getConditionName() {
        final String condition = preferences.getString(PREF_CONDITION_NAME, null);
        if(condition == null) {
            throw new NotLoggedInException();
        }

        return condition;
    }

    public Set<String> getConditions() {
        // Built from the single stored name, so it throws NotLoggedInException when no condition
        // name is stored.
        return Collections.singleton(getConditionName());
    }

    public String getUsername() {
        final String username = preferences.getString(PREF_USERNAME, null);
        if(username == null) {
            throw new NotLoggedInException();
        }

        return username;
    }

    public Patient getPatient() throws SQLException, NotLoggedInException {
        final int profileId = getProfileId();
        final Dao patientDao = databaseManager.getModelDao(Patient.class);

        // ORMLite's queryForId returns null when the id is stored but no Patient row matches it.
        return (Patient) patientDao.queryForId(profileId);
    }

    private int getProfileId() {
        final int profileId = preferences.getInt(PREF_PROFILE_ID, 0);
        // 0 is the default for a missing key, so a stored id of 0 is also treated as logged out.
        if(profileId == 0) {
            throw new NotLoggedInException();
        }

        return profileId;
    }


    public void clearLogin(final Context context) throws SQLException {
        DrugReminderNotificationHandler.dismissNotification(context, null);

        // remove the drug reminders of this patient.
        final Dao<DrugSchedule, ?> drugReminderDao = databaseManager.getModelDao(DrugSchedule.class);
        // A delete builder with no where clause removes every DrugSchedule row in the table.
        drugReminderDao.deleteBuilder().delete();

        // Username and condition type name are not removed here, so getUsername still returns the
        // last user after this call.
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.remove(PREF_TOKEN_AUTH);
        prefsEditor.remove(PREF_PROFILE_ID);
        prefsEditor.remove(PREF_CONDITION_NAME);
        prefsEditor.remove(PREF_PATIENTS_NAME);
        prefsEditor.remove(PREF_IS_FRIEND);
        prefsEditor.remove("fab_menu_items");
        prefsEditor.apply();

        final Intent notificationIntent = new Intent(context, NotificationScheduleService.class);
        notificationIntent.setAction("com.dorlezo.transplantbuddy.notifications.NotificationScheduleService.cancel-alarms");
        // JobIntentService needs the same job id for all work enqueued to one service class.
        JobIntentService.enqueueWork(context, NotificationScheduleService.class, NotificationScheduleService.JOB_ID, notificationIntent);

        final Intent healthRemindersIntent = new Intent(context, HealthRemindersScheduleService.class);
        healthRemindersIntent.setAction("cancel");

        Intercom.client().logout();

        JobIntentService.enqueueWork(context, HealthRemindersScheduleService.class, HealthRemindersScheduleService.JOB_ID, healthRemindersIntent);

        // Posted after the preferences are cleared, so subscribers reading them see a logged-out
        // state.
        BusProvider.getInstance().post(new LogoutEvent());

        // Clearing the Crashlytics user id detaches later crash reports from this user.
        FirebaseCrashlytics.getInstance().setUserId(null);
    }

    public void registerIntercomUser() {

        try {

            // Each getPatient() call is a separate database query; five run in these lines. Only
            // SQLException is caught, so a missing profile id lets the unchecked
            // NotLoggedInException reach the caller.
            String emailId = getPatient().getCmsUser().getEmail();
            String patientId = String.valueOf(getPatient().getCmsUser().getId());
            String patientName = getPatient().getCmsUser().getFirstName() + " " + getPatient().getCmsUser().getLastName();
            String hospitalPatientId = getPatient().getHospitalPatientId();
            // Friends and logged-out sessions are not registered, though the patient data above is
            // read first.
            if(isLoggedIn() && isPatient()) {
                // Intercom identifies the user by the CmsUser id, while the hospital patient id is
                // sent as a custom attribute.
                Registration registration = Registration.create().withUserId(patientId);
                Intercom.client().registerIdentifiedUser(registration);
                updateIntercomUser(patientId, emailId, patientName, hospitalPatientId, "cysticFibrosis");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * userId becomes the Intercom user id, patientId the "Patient ID" custom attribute and appName
     * the "App Name" attribute.
     */
    private void updateIntercomUser(final String userId, final String emailId, final String patientName, final String patientId, final String appName) {
        UserAttributes userAttributes = new UserAttributes.Builder()
                .withName(patientName)
                .withEmail(emailId)
                .withUserId(userId)
                .withCustomAttribute("Patient ID", patientId)
                .withCustomAttribute("App Name", appName)
                .build();
        Intercom.client().updateUser(userAttributes);
    }
}
