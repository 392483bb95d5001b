/*
 * Robolectric tests for the patient's profile screen. The screen is opened through the "Profile"
 * deep link and run against TestBackend. Each test logs in a patient of some condition and seeds
 * or alters that patient's records through TestBackend.records, which both the app's requests and
 * the checks read. Most tests open the screen, wait until the fetched data fills the form, and
 * edit fields or pick values in dialogs. They then press Update and open the screen again to check
 * what was stored and shown back. The controller field lets a test recreate the activity as a
 * screen turn would. Default shared preferences "weight" and "height" choose the display units
 * before a screen opens.
 */
package com.dorlezo.transplantbuddy.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;
import com.dorlezo.transplantbuddy.ui.WeightStLbsTextView;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    private TransplantApplication app;
    /**
     * Set by each screen a test opens, so controller.recreate() acts on the most recently opened
     * activity.
     */
    private ActivityController<MyProfileActivity> controller;

    @Before
    public void setUp() {
        TestBackend.get();
        app = TransplantApplication.getInstance();
    }

    /** Opens the profile from the "Profile" deep link and waits until the patient is shown. */
    private MyProfileActivity open() {
        controller = Robolectric.buildActivity(MyProfileActivity.class,
                new DeepLinkIntentFactory().createIntent(app, "Profile")).setup();
        MyProfileActivity profile = controller.get();
        // The first name shows the patient has arrived, and a filled country spinner shows its
        // list has loaded. Edits made before both would be overwritten.
        TestBackend.await(() -> ((EditText) profile.findViewById(R.id.etFirstName)).getText().length() > 0
                && ((Spinner) profile.findViewById(R.id.spCountry)).getCount() > 0);
        return profile;
    }

    /** The dialysis record comes in its own request, after the patient. */
    private static void awaitDialysis(MyProfileActivity profile) {
        // The dialysis time button only gets text once the dialysis schedule request has answered.
        TestBackend.await(() -> ((Button) profile.findViewById(R.id.btnDialysisTime)).getText().length() > 0);
    }

    /** A new haemodialysis patient, with the dialysis schedule a care team sets up (it has none of its own). */
    private static String dialysisPatient() {
        String email = TestBackend.login("haemodialysis");
        // Stored straight into the backend's haemodialysis records with an 08:00:00 time and an
        // empty days array. The app then reads it like a schedule set up by the care team.
        JsonObject schedule = new JsonObject();
        schedule.addProperty("id", 1);
        schedule.addProperty("time", "08:00:00");
        schedule.add("days", new JsonArray());
        TestBackend.records(email, "haemodialysis").add(schedule);
        return email;
    }

    /**
     * Presses the given button of the most recent AlertDialog, then idles the main looper so the
     * click's posted work finishes before the next step.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void editedFieldsAreSavedAndShownAgain() throws Exception {
        TestBackend.login("kidney-transplant");
        MyProfileActivity profile = open();
        assertEquals("Alex", ((EditText) profile.findViewById(R.id.etFirstName)).getText().toString());
        ((EditText) profile.findViewById(R.id.etFirstName)).setText("Robin");
        ((Button) profile.findViewById(R.id.btnTransplantDate)).setText("2020-05-04");
        ((Spinner) profile.findViewById(R.id.spTransplantNumber)).setSelection(2);
        // Setting text, a button label and a spinner selection all count as unsaved changes.
        assertTrue(profile.hasUnsavedChanges());
        shadowOf(profile).clickMenuItem(R.id.action_update);
        // After a successful update the screen closes and toasts. Waiting for finishing therefore
        // also waits for the backend answer.
        TestBackend.await(profile::isFinishing);
        assertEquals(app.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());

        // A new activity fetches the profile again, so these checks see what the backend stored,
        // not what was left in the old views.
        MyProfileActivity again = open();
        assertEquals("Robin", ((EditText) again.findViewById(R.id.etFirstName)).getText().toString());
        assertEquals("2020-05-04", ((Button) again.findViewById(R.id.btnTransplantDate)).getText().toString());
        assertEquals("2", ((Spinner) again.findViewById(R.id.spTransplantNumber)).getSelectedItem().toString());
        // A freshly loaded profile has nothing unsaved, even though its values were edited
        // earlier.
        assertFalse(again.hasUnsavedChanges());
    }

    @Test
    public void serverFieldErrorIsShownOnTheFieldAndTheFormComesBack() throws Exception {
        TestBackend.login("asthma");
        MyProfileActivity profile = open();
        Button dob = profile.findViewById(R.id.btnDateOfBirth);
        // A birth date far in the future is rejected by the backend with an error on that field.
        dob.setText("2999-01-01");
        shadowOf(profile).clickMenuItem(R.id.action_update);
        TestBackend.await(() -> dob.getError() != null);
        // After the failed update, the form is shown again and the activity stays open so the
        // patient can correct the field.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llProfile).getVisibility());
        assertFalse(profile.isFinishing());
    }

    /** An edit not yet sent stays when the screen turns and the profile is fetched again. */
    @Test
    public void anEditSurvivesTurningTheScreen() {
        TestBackend.login("kidney-transplant");
        ((EditText) open().findViewById(R.id.etFirstName)).setText("Robin");
        // recreate destroys the activity and builds a new one from its saved state, as a screen
        // rotation does. The new one fetches the profile again.
        MyProfileActivity turned = controller.recreate().get();
        // A gone progress bar means the new fetch has answered. The edited name must survive that
        // fetch rather than be replaced by the stored "Alex".
        TestBackend.await(() -> turned.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
        assertEquals("Robin", ((EditText) turned.findViewById(R.id.etFirstName)).getText().toString());
        assertTrue(turned.hasUnsavedChanges());
    }

    /** On a 12-hour clock (Robolectric's en-US device) a picked dialysis time stays when the screen turns. */
    @Test
    public void aPickedDialysisTimeSurvivesTurningTheScreen() {
        String email = dialysisPatient();
        MyProfileActivity profile = open();
        awaitDialysis(profile);
        assertFalse(profile.hasUnsavedChanges());
        profile.findViewById(R.id.btnDialysisTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 21:30 shows as "9:30 PM" on the 12-hour clock and is sent as "21:30:00".
        time.updateTime(21, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MyProfileActivity turned = controller.recreate().get();
        TestBackend.await(() -> turned.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
        assertEquals("9:30 PM", ((Button) turned.findViewById(R.id.btnDialysisTime)).getText().toString());
        shadowOf(turned).clickMenuItem(R.id.action_update);
        TestBackend.await(turned::isFinishing);
        // The stored schedule time proves the picked time reached the update after the recreate.
        assertEquals("21:30:00", TestBackend.records(email, "haemodialysis").get(0).get("time").getAsString());
    }

    /** When both fetches fail, each error's Retry sends its own fetch again. */
    @Test
    public void retryAfterBothFetchesFailedLoadsTheProfile() {
        String email = dialysisPatient();
        JsonObject condition = TestBackend.records(email, "conditions").get(0);
        JsonObject schedule = TestBackend.records(email, "haemodialysis").get(0);
        // Kept so the readable value can be put back before Retry.
        JsonElement diagnosed = condition.get("diagnosis_date");
        condition.add("diagnosis_date", new JsonObject()); // answers the app can't read
        // An object where the app reads an array makes the dialysis fetch fail too. Both fetches
        // then fail, each with its own error dialog.
        schedule.add("days", new JsonObject());
        controller = Robolectric.buildActivity(MyProfileActivity.class,
                new DeepLinkIntentFactory().createIntent(app, "Profile")).setup();
        // The test waits until both error dialogs are shown before restoring the records.
        TestBackend.await(() -> ShadowDialog.getShownDialogs().size() == 2);
        // The records are restored before Retry is pressed, so the second round of fetches
        // succeeds.
        condition.add("diagnosis_date", diagnosed);
        schedule.add("days", new JsonArray());
        for (Dialog error : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        MyProfileActivity profile = controller.get();
        TestBackend.await(() -> profile.findViewById(R.id.pbProgress).getVisibility() == View.GONE); // both fetches answered
        assertEquals("Alex", ((EditText) profile.findViewById(R.id.etFirstName)).getText().toString());
    }

    @Test
    public void logoutAsksThenClearsTheAccountAndShowsWelcome() {
        TestBackend.login("kidney-transplant");
        MyProfileActivity profile = open();
        assertNotNull(profile.getSupportActionBar()); // where Update and Log out show
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        // The negative answer keeps the patient on the screen and logged in.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(profile.isFinishing());
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        // The positive answer finishes the profile, starts the Welcome screen and logs the account
        // out.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getAccountManager().isLoggedIn());
    }

    @Test
    public void dialysisDaysAndDryWeightAreSavedAndShownInTheChosenUnit() throws Exception {
        dialysisPatient();
        MyProfileActivity profile = open();
        awaitDialysis(profile);
        Button days = profile.findViewById(R.id.btnDialysisDays);
        days.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items 0 and 3 of the day list become "Monday, Thursday", the order the button shows them
        // in.
        choice.getListView().performItemClick(null, 0, 0);
        choice.getListView().performItemClick(null, 3, 3);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Monday, Thursday", days.getText().toString());
        ((PMPClearEditText) profile.findViewById(R.id.etDryWeight)).getEditText().setText("80");
        shadowOf(profile).clickMenuItem(R.id.action_update);
        TestBackend.await(profile::isFinishing);

        // commit writes synchronously, so the next screen reads pounds. 80 kg × 2.20462 ≈ 176.37
        // lb, shown to one decimal as "176.4".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "lb").commit();
        MyProfileActivity again = open();
        awaitDialysis(again);
        // The dry weight is filled separately from the dialysis record, so the test waits for it
        // too.
        TestBackend.await(() -> ((PMPClearEditText) again.findViewById(R.id.etDryWeight)).getText().length() > 0);
        assertEquals("Monday, Thursday", ((Button) again.findViewById(R.id.btnDialysisDays)).getText().toString());
        assertEquals("176.4", ((PMPClearEditText) again.findViewById(R.id.etDryWeight)).getText().toString());
    }

    @Test
    public void missingDialysisSetupOffersSupport() throws Exception {
        TestBackend.login("haemodialysis"); // a new account: no dialysis schedule yet
        MyProfileActivity profile = open();
        TestBackend.await(() -> profile.findViewById(R.id.pbProgress).getVisibility() == View.GONE); // both fetches answered
        profile.findViewById(R.id.btnDialysisTime).performClick();
        // Pressing the positive answer of the dialog about the missing dialysis setup leads to the
        // message with the support address for when no email app is available.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.no_email_app_message, app.getString(R.string.support_email_address)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The stored record of one kind holding the given field, newest last. */
    private static JsonObject lastWith(String email, String kind, String field) {
        // Scans from the newest record back, returns the first one holding the field, and returns
        // null when none has it.
        List<JsonObject> all = TestBackend.records(email, kind);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).has(field)) return all.get(i);
        return null;
    }

    /**
     * A measurement with a fixed time and a single numeric field, ready to be stored as a backend
     * record.
     */
    private static JsonObject reading(String field, double value) {
        JsonObject m = new JsonObject();
        m.addProperty("time", "2026-01-01T08:00:00");
        m.addProperty(field, value);
        return m;
    }

    @Test
    public void nothingChangedSendsNothingAndAnEditAsksBeforeQuitting() {
        TestBackend.login("hypertension");
        MyProfileActivity profile = open();
        // With nothing edited, Update sends nothing: no toast appears and the screen stays open.
        shadowOf(profile).clickMenuItem(R.id.action_update);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(profile.isFinishing());
        ((EditText) profile.findViewById(R.id.etFirstName)).setText("Robin");
        // Back with an unsaved edit shows a confirmation instead of closing. Its positive answer
        // closes the screen.
        profile.onBackPressed();
        assertFalse(profile.isFinishing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void heightInFeetAndInchesIsPickedSavedInCentimetresAndShownBack() {
        String email = TestBackend.login("asthma");
        // Committed before opening, so the form shows feet and inches fields.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("height", "ft").commit();
        MyProfileActivity profile = open();
        profile.findViewById(R.id.etHeightIn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.npFeet)).setValue(5);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.npInches)).setValue(10);
        // 5 ft 10 in is 70 in, and 70 × 2.54 = 177.8 cm, the height the backend is expected to
        // store.
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(profile).clickMenuItem(R.id.action_update);
        // The test waits for the saved measurement too, since it may be stored after the screen
        // starts finishing.
        TestBackend.await(() -> profile.isFinishing() && lastWith(email, "measurements", "height") != null);
        assertEquals(177.8, lastWith(email, "measurements", "height").get("height").getAsDouble(), 0.01);

        MyProfileActivity again = open();
        // The test waits for the height field to be filled, then checks that 177.8 cm is shown
        // back as 5 ft and 10 in.
        TestBackend.await(() -> ((EditText) again.findViewById(R.id.etHeightFt)).getText().length() > 0);
        assertEquals("5", ((EditText) again.findViewById(R.id.etHeightFt)).getText().toString());
        assertEquals("10", ((EditText) again.findViewById(R.id.etHeightIn)).getText().toString());
    }

    @Test
    public void dialysisTimeAndDryWeightInStonesArePickedSavedAndShownBack() {
        String email = dialysisPatient();
        // 76.5 kg is about 168.65 lb, or 12 st and under 1 lb, which the screen shows as "12 st 0
        // lb".
        TestBackend.records(email, "measurements").add(reading("dry_weight", 76.5));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "st").commit();
        MyProfileActivity profile = open();
        awaitDialysis(profile);
        WeightStLbsTextView dryWeight = profile.findViewById(R.id.etDryWeightStLbs);
        TestBackend.await(() -> dryWeight.getText().length() > 0);
        assertEquals("12 st 0 lb", dryWeight.getText().toString());
        dryWeight.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.npStones)).setValue(13);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.npPounds)).setValue(3);
        click(DialogInterface.BUTTON_POSITIVE);
        profile.findViewById(R.id.btnDialysisTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(profile).clickMenuItem(R.id.action_update);
        // The seeded reading has no "id", so the newest dry weight record holding one is the
        // record this update saved. lastWith cannot return null here because the seeded record
        // exists.
        TestBackend.await(() -> profile.isFinishing() && lastWith(email, "measurements", "dry_weight").has("id"));
        // 13 st 3 lb is 185 lb, and 185 × 0.45359 ≈ 83.91 kg.
        assertEquals(83.91, lastWith(email, "measurements", "dry_weight").get("dry_weight").getAsDouble(), 0.01);
        assertEquals("21:30:00", TestBackend.records(email, "haemodialysis").get(0).get("time").getAsString());

        MyProfileActivity again = open();
        WeightStLbsTextView shown = again.findViewById(R.id.etDryWeightStLbs);
        TestBackend.await(() -> shown.getText().length() > 0);
        assertEquals("13 st 3 lb", shown.getText().toString());
    }
}
