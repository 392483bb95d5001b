/*
 * Tests email and password login starting from the launcher: the session it stores, the checks on
 * empty and wrong input, and the password-reset dialog. Each test gets a fresh backend account,
 * made unique by nano time, before it starts. loginFromLauncher follows the intents from
 * MainActivity through WelcomeActivity to LoginActivity. Refusals are checked both on screen and
 * through the Analytics log tag.
 */
package com.dorlezo.transplantbuddy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A new instance is made per test, so every test registers a different address with the
     * backend.
     */
    private final String email = "login" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() {
        TestBackend.get().addAccount(email, TestBackend.PASSWORD, "Alex", "kidney-transplant");
    }

    private LoginActivity loginFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no session, MainActivity starts WelcomeActivity. Each activity is built from the
        // intent the one before it started, the same path a user takes.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.btnLogIn).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    public static void logIn(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogIn).performClick();
    }

    private static boolean tracked(String event) {
        // Analytics events are checked through the log output under this tag, matching by
        // substring.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains(event));
    }

    @Test
    public void logInFromTheLauncherStoresTheSessionAndOpensMain() {
        LoginActivity login = loginFromLauncher();
        logIn(login, email, TestBackend.PASSWORD);
        TestBackend.await(login::isFinishing);

        TransplantApplication app = TransplantApplication.getInstance();
        assertTrue(app.getAccountManager().isLoggedIn());
        assertEquals(email, app.getAccountManager().getUsername());
        assertTrue(app.getSharedPreferences().getBoolean("has-logged-in", false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndWrongCredentialsAreRefused() {
        LoginActivity login = loginFromLauncher();
        // An empty address is caught locally with a field error and an analytics event, before any
        // request is sent.
        logIn(login, "", "x");
        assertNotNull(((TextView) login.findViewById(R.id.etEmail)).getError());
        assertTrue(tracked("InvalidEmailFormat"));

        logIn(login, email, "");
        assertNotNull(((TextView) login.findViewById(R.id.etPassword)).getError());

        // Only a well-formed address with a non-empty password reaches the backend. Its refusal
        // shows the credentials message, while the activity stays open and no session is kept.
        logIn(login, email, "wrong-password");
        TextView tvError = login.findViewById(R.id.tvError);
        TestBackend.await(() -> tvError.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_incorrect_credentials), tvError.getText().toString());
        assertTrue(tracked("IncorrectCredentials"));
        assertFalse(TransplantApplication.getInstance().getAccountManager().isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordResetSendsTheMailAndHandsTheAddressBackToLogIn() {
        LoginActivity login = loginFromLauncher();
        login.findViewById(R.id.btnForgotPassword).performClick();
        TestBackend.await(() -> login.getSupportFragmentManager().findFragmentByTag("ForgotPassword") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("ForgotPassword");
        TestBackend.await(() -> dialog.getDialog() != null && dialog.getDialog().findViewById(R.id.btnSend) != null);
        View root = dialog.getDialog().getWindow().getDecorView();
        // A height above zero shows that the dialog's form was actually laid out, not just
        // created.
        assertTrue(root.findViewById(R.id.btnSend).getHeight() > 0);

        // A malformed address comes back as a field error, and the form is shown again.
        PMPClearEditText etEmail = root.findViewById(R.id.etEmail);
        etEmail.setText("not-an-address");
        root.findViewById(R.id.btnSend).performClick();
        TestBackend.await(() -> etEmail.getVisibility() == View.VISIBLE && etEmail.getEditText().getError() != null);

        etEmail.setText(email);
        root.findViewById(R.id.btnSend).performClick();
        // The sent state shows the address back to the user. Its back button then closes the
        // dialog and copies the address into the login field.
        TestBackend.await(() -> dialog.getDialog().findViewById(R.id.tvEmail) != null);
        assertEquals(email, ((TextView) dialog.getDialog().findViewById(R.id.tvEmail)).getText().toString());

        dialog.getDialog().findViewById(R.id.btnBackToLogIn).performClick();
        TestBackend.await(() -> login.getSupportFragmentManager().findFragmentByTag("ForgotPassword") == null);
        assertEquals(email, ((TextView) login.findViewById(R.id.etEmail)).getText().toString());
    }
}
