/*
 * Robolectric tests of the study-code screen against the test backend, with a fresh activity for
 * each test. check() types a code and presses Continue. A known code must finish the screen and
 * open SignUpActivity with the code filled in. An unknown code must show the not-found label, and
 * a missing network must show a dialog; in both cases the screen stays open.
 */
package com.dorlezo.transplantbuddy.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.signup.study_code.StudyCodeValidatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudyCodeValidatorTest {
    private StudyCodeValidatorActivity activity;

    @Before
    public void setUp() {
        TestBackend.get();
        activity = Robolectric.buildActivity(StudyCodeValidatorActivity.class).setup().get();
    }

    /**
     * Sets the code field and clicks Continue in one step; the click happens whether or not the
     * button is enabled.
     */
    private void check(String code) {
        ((TextView) activity.findViewById(R.id.etStudyCode)).setText(code);
        activity.findViewById(R.id.btnContinue).performClick();
    }

    @Test
    public void aKnownCodeLeadsToSignUpWithTheCodeFilledIn() {
        check("study-2024");
        TestBackend.await(activity::isFinishing);
        // The started intent is expected to carry the code, which SignUpActivity puts into its
        // study-code field.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("study-2024", ((TextView) signUp.findViewById(R.id.etStudyCode)).getText().toString());
    }

    @Test
    public void anUnknownCodeOrNoNetworkKeepsTheUserHere() {
        // Continue starts out disabled while the code field is empty.
        assertFalse(activity.findViewById(R.id.btnContinue).isEnabled());
        check("NOPE");
        TestBackend.await(() -> activity.findViewById(R.id.labelStudyCodeNotFound).getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog is checked right after the click without waiting, so
        // it must already be showing by the time the click returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        check("STUDY-2024");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
