/*
 * Robolectric tests of sign-up and onboarding against the test backend. The static helpers walk
 * the launcher path to SignUpActivity, fill in and submit the form, pick a condition, and skip the
 * optional steps through to consent. Other tests reuse these helpers. Each activity is built from
 * the intent recorded by the one before it. Results are handed back with receiveResult, because
 * separately built activities are not linked. The tests cover the happy path, screen recreation
 * during loading and on a step, saving the optional answers, the extra question for one condition,
 * and three registration errors.
 */
package com.dorlezo.transplantbuddy.signup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.HealthReminder;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.calendar.CalendarTest;
import com.dorlezo.transplantbuddy.medication.MedicationTest;
import com.dorlezo.transplantbuddy.medication.edit.UpdateMedicationActivity;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.on_boarding.consents.ConsentCheckFragment;
import com.dorlezo.transplantbuddy.settings.health_reminders.HealthRemindersViewHolder;
import com.dorlezo.transplantbuddy.consents.ConsentActivity;
import com.dorlezo.transplantbuddy.health_goals.HealthGoalsFragment;
import com.dorlezo.transplantbuddy.on_boarding.ConditionSelectionFragment;
import com.dorlezo.transplantbuddy.on_boarding.health_reminders.AddHealthRemindersFragment;
import com.dorlezo.transplantbuddy.on_boarding.medication.AddMedicationFragment;
import com.dorlezo.transplantbuddy.on_boarding.rkd_question.RKDQuestionFragment;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;

import java.lang.reflect.Method;

import backend.BackendServer;
import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * nanoTime makes each test instance register an address the backend has not seen before.
     */
    private final String email = "new" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() {
        TestBackend.get();
    }

    /**
     * The launcher activity is expected to start WelcomeActivity when no one is logged in. Its
     * sign-up button then starts SignUpActivity.
     */
    public static SignUpActivity signUpFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.btnSignUp).performClick();
        return Robolectric.buildActivity(SignUpActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills every field with the shared test password entered twice; the code may be empty. Any
     * registration error shows up later, in the returned OnBoardingActivity, not on this screen.
     */
    public static OnBoardingActivity signUp(SignUpActivity signUp, String email, String code) {
        ((TextView) signUp.findViewById(R.id.etEmail)).setText(email);
        ((TextView) signUp.findViewById(R.id.etFirstName)).setText("Sam");
        ((TextView) signUp.findViewById(R.id.etPassword1)).setText(TestBackend.PASSWORD);
        ((TextView) signUp.findViewById(R.id.etPassword2)).setText(TestBackend.PASSWORD);
        ((TextView) signUp.findViewById(R.id.etStudyCode)).setText(code);
        signUp.findViewById(R.id.btnSignUp).performClick();
        return Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(signUp).getNextStartedActivity()).setup().get();
    }

    public static Fragment step(OnBoardingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void awaitStep(OnBoardingActivity activity, Class<? extends Fragment> cls) {
        TestBackend.await(() -> cls.isInstance(step(activity)));
    }

    /**
     * The radio buttons are added only after the condition types load, so the test waits for them.
     * conditionTypeId must be the view id of one of those buttons, because it is passed straight
     * to check.
     */
    public static OnBoardingActivity pickCondition(OnBoardingActivity onBoarding, int conditionTypeId) {
        awaitStep(onBoarding, ConditionSelectionFragment.class);
        TestBackend.await(() -> ((RadioGroup) onBoarding.findViewById(R.id.rgConditionTypes)).getChildCount() > 0);
        ((RadioGroup) onBoarding.findViewById(R.id.rgConditionTypes)).check(conditionTypeId);
        onBoarding.findViewById(R.id.btnNext).performClick();
        return onBoarding;
    }

    /** Skips the optional steps and gives the outstanding consents in ConsentActivity. */
    public static void skipToConsentsAndAgree(OnBoardingActivity onBoarding) {
        // Each optional step must be showing before its Skip button is clicked, or the click would
        // hit the previous step's button.
        awaitStep(onBoarding, HealthGoalsFragment.class);
        onBoarding.findViewById(R.id.btnSkip).performClick();
        awaitStep(onBoarding, AddMedicationFragment.class);
        onBoarding.findViewById(R.id.btnSkip).performClick();
        awaitStep(onBoarding, AddHealthRemindersFragment.class);
        onBoarding.findViewById(R.id.btnSkip).performClick();

        // Started activities are recorded together: those before the consent screen are passed over.
        TestBackend.await(() -> {
            // Drops recorded intents until ConsentActivity's intent is at the head of the queue.
            // That intent is left in place for the next line to take.
            IntentForResult next;
            while ((next = shadowOf(onBoarding).peekNextStartedActivityForResult()) != null
                    && !next.intent.getComponent().getClassName().equals(ConsentActivity.class.getName())) {
                shadowOf(onBoarding).getNextStartedActivityForResult();
            }
            return next != null;
        });
        Intent consentIntent = shadowOf(onBoarding).getNextStartedActivityForResult().intent;
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.btnAgree).performClick();
        TestBackend.await(consent::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        // Hands the consent result to onboarding as onActivityResult would, which lets onboarding
        // go on.
        shadowOf(onBoarding).receiveResult(consentIntent, Activity.RESULT_OK, null);
    }

    @Test
    public void signUpThenOnBoardingWithConditionSelectionEndsOnMain() {
        OnBoardingActivity onBoarding = pickCondition(signUp(signUpFromLauncher(), email, ""), 1);
        skipToConsentsAndAgree(onBoarding);
        assertTrue(TransplantApplication.getInstance().getAccountManager().isLoggedIn());
        // After consent, onboarding must start MainActivity as its next activity.
        assertEquals(MainActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onBoardingTurnedWhileLoadingOrOnAStepGoesOnFromThatStep() {
        SignUpActivity signUp = signUpFromLauncher();
        RequestQueue queue = VolleySingleton.getInstance(signUp).getRequestQueue();
        queue.stop(); // the screen turns while the countries and condition types are still on their way
        ((TextView) signUp.findViewById(R.id.etEmail)).setText(email);
        ((TextView) signUp.findViewById(R.id.etFirstName)).setText("Sam");
        ((TextView) signUp.findViewById(R.id.etPassword1)).setText(TestBackend.PASSWORD);
        ((TextView) signUp.findViewById(R.id.etPassword2)).setText(TestBackend.PASSWORD);
        signUp.findViewById(R.id.btnSignUp).performClick();
        // setup followed by recreate mimics a rotation while the stopped queue still holds the
        // loading requests. Restarting the queue afterwards lets those requests finish in the
        // recreated instance.
        ActivityController<OnBoardingActivity> screen = Robolectric.buildActivity(OnBoardingActivity.class,
                shadowOf(signUp).getNextStartedActivity()).setup().recreate();
        queue.start();

        awaitStep(screen.get(), ConditionSelectionFragment.class);
        // Recreates the screen a second time while it is on the condition step, and picks the
        // condition in the new instance.
        OnBoardingActivity onBoarding = pickCondition(screen.recreate().get(), 1);
        awaitStep(onBoarding, HealthGoalsFragment.class);
        // A third recreation happens on the goals step. The test waits for condition types and
        // countries to reload, then checks that the step and its label, 3 of 6, are kept.
        OnBoardingActivity turned = screen.recreate().get();
        TestBackend.await(() -> turned.getConditionTypes().length > 0 && !turned.getCountries().isEmpty());
        assertTrue(step(turned) instanceof HealthGoalsFragment);
        assertEquals(turned.getString(R.string.step_of, 3, 6), ((TextView) turned.findViewById(R.id.tvSteps)).getText().toString());
    }

    @Test
    public void answeredOptionalStepsSaveTheGoalsTheMedicationAndAReminder() {
        OnBoardingActivity onBoarding = pickCondition(signUp(signUpFromLauncher(), email, ""), 1);
        awaitStep(onBoarding, HealthGoalsFragment.class);
        RecyclerView goals = onBoarding.findViewById(R.id.rvGoals);
        TestBackend.await(() -> goals.getAdapter() != null);
        // Ticks the checkbox of the third goal row. The assertion below expects it to be saved to
        // the patient as goal 3 once Next is pressed.
        MyDataGraphsTest.laidOut(goals).getChildAt(2).findViewById(R.id.checkBox).performClick();
        onBoarding.findViewById(R.id.btnNext).performClick();

        awaitStep(onBoarding, AddMedicationFragment.class);
        assertArrayEquals(new int[]{3}, CalendarTest.fetch(ApiConstants.PATIENT_API, Patient[].class)[0].getHealthGoals());
        AutoCompleteTextView drug = onBoarding.findViewById(R.id.tvMedication).findViewById(R.id.autoComplete);
        drug.setText("Tacro", false);
        // The filter is run from a new thread and the test waits for more than one suggestion,
        // rather than filtering on the main thread.
        new Thread(() -> ((Filterable) drug.getAdapter()).getFilter().filter("Tacro")).start();
        TestBackend.await(() -> drug.getAdapter().getCount() > 1);
        drug.setThreshold(Integer.MAX_VALUE); // Robolectric would filter the picked name again on the main thread
        // This throwaway ListView only serves as the parent for the click, so position 0 picks the
        // first filtered suggestion.
        ListView results = new ListView(onBoarding);
        results.setAdapter(drug.getAdapter());
        drug.getOnItemClickListener().onItemClick(results, null, 0, 0);
        IntentForResult edit;
        // Skips earlier recorded intents until it reaches the one for the medication editor.
        do {
            edit = shadowOf(onBoarding).getNextStartedActivityForResult();
        } while (!edit.intent.getComponent().getClassName().equals(UpdateMedicationActivity.class.getName()));
        UpdateMedicationActivity editor = Robolectric.buildActivity(UpdateMedicationActivity.class, edit.intent).setup().get();
        // The editor needs a calling activity for its result to be recorded. That result is then
        // passed back to onboarding by hand.
        shadowOf(editor).setCallingActivity(onBoarding.getComponentName());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(onBoarding).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        awaitStep(onBoarding, AddHealthRemindersFragment.class);
        // The picked drug must now be the first saved schedule.
        assertEquals("Tacrolimus", MedicationTest.fetchSchedules()[0].getDrug().getName());
        RecyclerView reminders = onBoarding.findViewById(R.id.rvReminders);
        TestBackend.await(() -> reminders.getAdapter() != null && reminders.getAdapter().getItemCount() > 0);
        ((HealthRemindersViewHolder) MyDataGraphsTest.laidOut(reminders).findViewHolderForAdapterPosition(0)).getSwitch().performClick();
        onBoarding.findViewById(R.id.btnNext).performClick();
        awaitStep(onBoarding, ConsentCheckFragment.class);
        assertEquals(1, CalendarTest.fetch(ApiConstants.REMINDER, HealthReminder[].class).length);
    }

    @Test
    public void aVasculitisPatientGetsTheRkdQuestionLast() {
        OnBoardingActivity onBoarding = pickCondition(signUp(signUpFromLauncher(), email, ""), 10);
        skipToConsentsAndAgree(onBoarding);
        awaitStep(onBoarding, RKDQuestionFragment.class);
        // The question comes last, after the consents.
        assertEquals(onBoarding.getString(R.string.step_of, 7, 7), ((TextView) onBoarding.findViewById(R.id.tvSteps)).getText().toString());
        assertEquals(onBoarding.getString(R.string.rkd_question), ((TextView) onBoarding.findViewById(R.id.tvTitle)).getText().toString());
        onBoarding.findViewById(R.id.rbYes).performClick();
        // Answering yes is what enables Next on this final step.
        assertTrue(onBoarding.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void registrationErrorsLeadBackToSignUpOrToLogInOrCloseOnBoarding() throws Exception {
        // A study code the server does not know: back to sign-up, refilled, with the server's message.
        OnBoardingActivity onBoarding = pickCondition(signUp(signUpFromLauncher(), email, "NO-SUCH-CODE"), 1);
        // With an unknown code, onboarding finishes and starts SignUpActivity with the form
        // refilled. The code field shows the server's error, and an IncorrectStudyId analytics
        // event is logged.
        TestBackend.await(onBoarding::isFinishing);
        Intent back = shadowOf(onBoarding).getNextStartedActivity();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, back).setup().get();
        assertEquals(email, ((TextView) signUp.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("NO-SUCH-CODE", ((TextView) signUp.findViewById(R.id.etStudyCode)).getText().toString());
        assertEquals("This study code is not valid.", ((TextView) signUp.findViewById(R.id.etStudyCode)).getError().toString());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("IncorrectStudyId")));

        // An e-mail already registered: the dialog leads to log in.
        TestBackend.get().addAccount("taken" + email, TestBackend.PASSWORD, "Kim", "asthma");
        // Reuses the SignUpActivity built above; each signUp call takes that activity's next
        // recorded intent.
        OnBoardingActivity again = pickCondition(signUp(signUp, "taken" + email, ""), 1);
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(again::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // A condition the server no longer supports once it was listed: 412, its text, OK closes.
        OnBoardingActivity unsupported = signUp(signUp, "other" + email, "");
        awaitStep(unsupported, ConditionSelectionFragment.class);
        TestBackend.await(() -> ((RadioGroup) unsupported.findViewById(R.id.rgConditionTypes)).getChildCount() > 0);
        // Reaches BackendServer's private ref method by reflection to get the backend's live
        // condition_types array. Removing an entry from it changes what the server accepts after
        // the client has already listed it.
        Method ref = BackendServer.class.getDeclaredMethod("ref", String.class);
        ref.setAccessible(true);
        JsonArray types = (JsonArray) ref.invoke(TestBackend.get(), "condition_types");
        JsonElement covid = types.remove(11);
        try {
            pickCondition(unsupported, 12);
            TestBackend.await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("covid-19"));
        } finally {
            types.add(covid);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the error dialog must close onboarding.
        TestBackend.await(unsupported::isFinishing);
    }
}
