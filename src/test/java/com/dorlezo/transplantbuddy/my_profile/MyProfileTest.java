package com.dorlezo.transplantbuddy.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;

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
        TestBackend.await(() -> ((EditText) profile.findViewById(R.id.etFirstName)).getText().length() > 0);
        return profile;
    }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void editedFieldsAreSavedAndShownAgain() {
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
    public void serverFieldErrorIsShownOnTheFieldAndTheFormComesBack() {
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
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(profile.isFinishing());
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, app.getAccountManager().getProfileToken());
    }
}
