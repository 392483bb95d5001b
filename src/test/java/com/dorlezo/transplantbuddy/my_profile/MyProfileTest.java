package com.dorlezo.transplantbuddy.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    private TransplantApplication app;

    @Before
    public void setUp() {
        TestBackend.get();
        app = TransplantApplication.getInstance();
    }

    /** Opens the profile from the "Profile" deep link and waits until the patient is shown. */
    private MyProfileActivity open() {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                new DeepLinkIntentFactory().createIntent(app, "Profile")).setup().get();
        TestBackend.await(() -> ((EditText) profile.findViewById(R.id.etFirstName)).getText().length() > 0
                && ((Spinner) profile.findViewById(R.id.spCountry)).getCount() > 0);
        return profile;
    }

    /**
     * The account's records of one kind as the backend stores them, for what happens outside the
     * app (the clinic's dialysis set-up, a friend accepting an invitation).
     */
    @SuppressWarnings("unchecked")
    public static List<JsonObject> stored(String email, String kind) throws Exception {
        Field accounts = BackendServer.class.getDeclaredField("byEmail");
        accounts.setAccessible(true);
        Object account = ((Map<?, ?>) accounts.get(TestBackend.get())).get(email);
        Method list = account.getClass().getDeclaredMethod("list", String.class);
        list.setAccessible(true);
        return (List<JsonObject>) list.invoke(account, kind);
    }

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
        assertTrue(profile.hasUnsavedChanges());
        shadowOf(profile).clickMenuItem(R.id.action_update);
        TestBackend.await(profile::isFinishing);
        assertEquals(app.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());

        MyProfileActivity again = open();
        assertEquals("Robin", ((EditText) again.findViewById(R.id.etFirstName)).getText().toString());
        assertEquals("2020-05-04", ((Button) again.findViewById(R.id.btnTransplantDate)).getText().toString());
        assertEquals("2", ((Spinner) again.findViewById(R.id.spTransplantNumber)).getSelectedItem().toString());
        assertFalse(again.hasUnsavedChanges());
    }

    @Test
    public void serverFieldErrorIsShownOnTheFieldAndTheFormComesBack() throws Exception {
        TestBackend.login("asthma");
        MyProfileActivity profile = open();
        Button dob = profile.findViewById(R.id.btnDateOfBirth);
        dob.setText("2999-01-01");
        shadowOf(profile).clickMenuItem(R.id.action_update);
        TestBackend.await(() -> dob.getError() != null);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llProfile).getVisibility());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void logoutAsksThenClearsTheAccountAndShowsWelcome() {
        TestBackend.login("kidney-transplant");
        MyProfileActivity profile = open();
        // What FirebaseInitProvider does with the project's Firebase settings (clearLogin clears
        // the Crashlytics user).
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("local").setApiKey("A" + "0".repeat(38)).build());
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(profile.isFinishing());
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getAccountManager().isLoggedIn());
    }

    @Test
    public void dialysisDaysAndDryWeightAreSavedAndShownInTheChosenUnit() throws Exception {
        stored(TestBackend.login("haemodialysis"), "haemodialysis").get(0).addProperty("time", "08:00:00");
        MyProfileActivity profile = open();
        Button days = profile.findViewById(R.id.btnDialysisDays);
        days.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        choice.getListView().performItemClick(null, 3, 3);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Monday, Thursday", days.getText().toString());
        ((PMPClearEditText) profile.findViewById(R.id.etDryWeight)).getEditText().setText("80");
        shadowOf(profile).clickMenuItem(R.id.action_update);
        TestBackend.await(profile::isFinishing);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "lb").commit();
        MyProfileActivity again = open();
        TestBackend.await(() -> ((PMPClearEditText) again.findViewById(R.id.etDryWeight)).getText().length() > 0);
        assertEquals("Monday, Thursday", ((Button) again.findViewById(R.id.btnDialysisDays)).getText().toString());
        assertEquals("176.4", ((PMPClearEditText) again.findViewById(R.id.etDryWeight)).getText().toString());
    }

    @Test
    public void missingDialysisSetupOffersSupport() throws Exception {
        String email = TestBackend.login("haemodialysis");
        stored(email, "haemodialysis").clear();
        MyProfileActivity profile = open();
        profile.findViewById(R.id.btnDialysisTime).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.no_email_app_message, app.getString(R.string.support_email_address)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
