/*
 * Runs a Google account through sign-up, onboarding and a later login. The Google sign-in is
 * answered through a dialog that asks for an address. The sign-up half chains activities through
 * the intents each one starts, then reuses SignUpTest's onboarding steps up to the study code. The
 * login half uses the same address again and expects a session and a start of MainActivity.
 */
package com.dorlezo.transplantbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.health_goals.HealthGoalsFragment;
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity;
import com.dorlezo.transplantbuddy.on_boarding.sign_up_code.StudyCodeFragment;
import com.dorlezo.transplantbuddy.signup.SignUpActivity;
import com.dorlezo.transplantbuddy.signup.SignUpTest;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /** Picks the account in the sign-in stand-in's dialog. */
    private static void chooseGoogleAccount(String email) {
        // The account prompt is expected to be the most recent dialog, so this must run right
        // after the Google button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button's click before the test reads
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text field under the view, such as the one of a dialog built in code. */
    public static EditText editText(View view) {
        // Searches depth first and returns the first EditText in child order, or null when the
        // tree holds none. The loop condition also checks for ViewGroup, so a view that is not a
        // group is never entered.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void signUpWithGoogleThenLogInWithIt() {
        TestBackend.get();
        // The address uses the nano time so each run signs up an account the backend has not seen
        // before.
        String email = "g" + System.nanoTime() + "@example.com";
        SignUpActivity signUp = SignUpTest.signUpFromLauncher();
        signUp.findViewById(R.id.btnGoogle).performClick();
        chooseGoogleAccount(email);
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(signUp).getNextStartedActivity()).setup().get();
        SignUpTest.pickCondition(onBoarding, 1);
        SignUpTest.awaitStep(onBoarding, HealthGoalsFragment.class);
        TransplantApplication app = TransplantApplication.getInstance();
        assertEquals(email, app.getAccountManager().getUsername());
        // A Google sign-up shows seven steps in the onboarding counter.
        assertTrue(((TextView) onBoarding.findViewById(R.id.tvSteps)).getText().toString().endsWith("7"));
        // The study code comes last, after the consents.
        SignUpTest.skipToConsentsAndAgree(onBoarding);
        SignUpTest.awaitStep(onBoarding, StudyCodeFragment.class);
        ((PMPClearEditText) onBoarding.findViewById(R.id.etStudyCode)).setText("study-2024");
        onBoarding.findViewById(R.id.btnNext).performClick();
        TestBackend.await(onBoarding::isFinishing);
        // Submitting the code ends onboarding and leaves exactly one study stored for the new
        // account.
        assertEquals(1, TestBackend.records(email, "studies").size());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnGoogle).performClick();
        chooseGoogleAccount(email);
        TestBackend.await(login::isFinishing);
        assertTrue(app.getAccountManager().isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
