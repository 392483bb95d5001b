/*
 * Runs sign-up in builds that offer a single condition, forced by a Robolectric shadow of
 * Resources that answers R.array.supported_conditions with the condition held in a static field.
 * Each test signs up from the launcher with a unique address, then moves through
 * OnBoardingActivity by clicking views and waiting for each step fragment via SignUpTest helpers.
 * Dystonia goes from personal details through last and next injection to symptoms and then main.
 * Another condition skips the condition choice and ends on the consents. Pressing back on the
 * first step logs out, which the test observes on the event bus.
 */
package com.dorlezo.transplantbuddy.on_boarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.event_bus.LogoutEvent;
import com.dorlezo.transplantbuddy.health_goals.HealthGoalsFragment;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.LastInjectionFragment;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.NextInjectionFragment;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.PersonalDetailsFragment;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.ReportSideEffectsDialogFragment;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms.SelectSymptomsFragment;
import com.dorlezo.transplantbuddy.signup.SignUpTest;

import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Flavours that support one condition alone (R.array.supported_conditions = {condition}). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DystoniaOnBoardingTest.DystoniaFlavour.class)
public class DystoniaOnBoardingTest {
    /**
     * Returns the one-condition array for supported_conditions and lets every other id fall
     * through to the real Resources.
     */
    @Implements(Resources.class)
    public static class DystoniaFlavour extends ShadowResources {
        @RealObject Resources real;
        /**
         * Static because Robolectric creates the shadow itself; signUpIn sets it before the
         * activity reads the array.
         */
        static String condition;

        @Implementation
        protected String[] getStringArray(int id) {
            if (id == R.array.supported_conditions) return new String[]{condition};
            // The @Direct call reaches the unshadowed method, whereas real.getStringArray would
            // come back into this shadow.
            return reflector(ResourcesReflector.class, real).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    private OnBoardingActivity onBoarding;

    /** Signs up from the launcher in the flavour of that one condition. */
    private void signUpIn(String condition) {
        TestBackend.get();
        DystoniaFlavour.condition = condition;
        // System.nanoTime keeps each run's address distinct.
        onBoarding = SignUpTest.signUp(SignUpTest.signUpFromLauncher(), "dys" + System.nanoTime() + "@example.com", "");
    }

    private void signUpWithDystonia() {
        signUpIn("dystonia");
        // Registration and the (empty) consent check run without input.
        SignUpTest.awaitStep(onBoarding, PersonalDetailsFragment.class);
    }

    /**
     * Opens the picker by clicking the field, sets 15 January (month 0) of the year, confirms, and
     * idles so the date reaches the view.
     */
    private void pickDate(int viewId, int year) {
        onBoarding.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dystoniaStepsFromPersonalDetailsToSymptomsEndOnMain() {
        signUpWithDystonia();
        assertEquals("dystonia", TransplantApplication.getInstance().getAccountManager().getConditionName());
        onBoarding.findViewById(R.id.rbFemale).performClick();
        pickDate(R.id.tvDateOfBirth, 1980);
        onBoarding.findViewById(R.id.btnNextStep).performClick();

        SignUpTest.awaitStep(onBoarding, LastInjectionFragment.class);
        RadioGroup types = onBoarding.findViewById(R.id.rgInjectionType);
        // Injection types appear only after the step is shown, so the test waits for radio buttons
        // first.
        TestBackend.await(() -> types.getChildCount() > 0);
        types.getChildAt(0).performClick();
        pickDate(R.id.tvDateOfLastInjection, 2020);
        onBoarding.findViewById(R.id.tvReportSideEffects).performClick();
        // The side-effects report opens as a child fragment of the current step, not as a
        // top-level dialog.
        TestBackend.await(() -> SignUpTest.step(onBoarding).getChildFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof ReportSideEffectsDialogFragment));
        onBoarding.findViewById(R.id.btnNextStep).performClick();

        SignUpTest.awaitStep(onBoarding, NextInjectionFragment.class);
        pickDate(R.id.tvDateOfNextInjection, 2030); // and no type: saved with none
        onBoarding.findViewById(R.id.btnNextStep).performClick();

        SignUpTest.awaitStep(onBoarding, SelectSymptomsFragment.class);
        String email = TransplantApplication.getInstance().getAccountManager().getUsername();
        // The second injection record has a JSON null type, matching the date saved without one.
        assertTrue(TestBackend.records(email, "injections").get(1).get("injection_type").isJsonNull());
        TestBackend.await(() -> ((RecyclerView) onBoarding.findViewById(R.id.rvSymptoms)).getAdapter() != null);
        onBoarding.getOnBackPressedDispatcher().onBackPressed(); // back and on again: updated, not added twice
        SignUpTest.awaitStep(onBoarding, NextInjectionFragment.class);
        TestBackend.await(() -> onBoarding.findViewById(R.id.btnNextStep).isEnabled());
        onBoarding.findViewById(R.id.btnNextStep).performClick();
        SignUpTest.awaitStep(onBoarding, SelectSymptomsFragment.class);
        // The count is checked only after the second pass, when a duplicate would have shown.
        assertEquals(2, TestBackend.records(email, "injections").size());
        RecyclerView symptoms = onBoarding.findViewById(R.id.rvSymptoms);
        TestBackend.await(() -> symptoms.getAdapter() != null && symptoms.getAdapter().getItemCount() > 0);
        // Laid out so the first symptom row exists as a child to click.
        symptoms.measure(0, 0);
        symptoms.layout(0, 0, 480, 2000);
        ((CheckBox) symptoms.getChildAt(0).findViewById(R.id.checkBox)).performClick();
        onBoarding.findViewById(R.id.btnSubmit).performClick();
        TestBackend.await(onBoarding::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Otto calls this on LogoutEvent once the test is registered on the bus.
     */
    @Subscribe
    public void onLogout(LogoutEvent event) {
        loggedOut.set(true);
    }

    /**
     * Set from the bus callback and read after the activity has finished.
     */
    private final AtomicBoolean loggedOut = new AtomicBoolean();

    @Test
    public void backOnPersonalDetailsLogsOutToLogInWithTheEmail() {
        signUpWithDystonia();
        TransplantApplication app = TransplantApplication.getInstance();
        // The flag is set before going back; the path then ends on LoginActivity with the email
        // filled in.
        app.getSharedPreferences().edit().putBoolean("has-logged-in", true).apply();
        String email = app.getAccountManager().getUsername();
        BusProvider.getInstance().register(this);

        onBoarding.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(onBoarding::isFinishing);
        assertFalse(app.getAccountManager().isLoggedIn());
        assertTrue(loggedOut.get());
        // Built from the intent onBoarding started, so its extras reach the email field.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(onBoarding).getNextStartedActivity()).setup().get();
        assertEquals(email, ((TextView) login.findViewById(R.id.etEmail)).getText().toString());
    }

    @Test
    public void anotherSingleConditionSkipsTheSelectionAndEndsWithTheConsents() {
        signUpIn("kidney-transplant");
        // With one condition other than dystonia, the flow goes straight to health goals.
        SignUpTest.awaitStep(onBoarding, HealthGoalsFragment.class);
        assertEquals("kidney-transplant", onBoarding.getRegistrationData().getCondition());
        // That step shows as step 2 of 5.
        assertEquals(onBoarding.getString(R.string.step_of, 2, 5), ((TextView) onBoarding.findViewById(R.id.tvSteps)).getText().toString());
        SignUpTest.skipToConsentsAndAgree(onBoarding);
        assertEquals(MainActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
    }
}
