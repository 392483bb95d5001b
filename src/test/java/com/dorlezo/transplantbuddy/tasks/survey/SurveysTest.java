/*
 * Drives SurveysActivity through its screens and checks what a survey run leaves behind. start
 * logs in, optionally joins a study, takes one survey from outstanding() and builds the activity
 * with it. shown waits for a fragment type in the container, question finds the page the pager
 * shows, and answer, choose and click act on that page or on the activity. The tests cover
 * required-answer errors, condition skips, Previous, consent, binary choices with post-question
 * text and an end message, and whether the survey is still outstanding after a submit or an exit.
 */
package com.dorlezo.transplantbuddy.tasks.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.StudyCode;
import com.dorlezo.transplantbuddy.calendar.CalendarTest;
import com.dorlezo.transplantbuddy.survey_notifications.SurveyNotificationsRepository;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    private final TransplantApplication app = TransplantApplication.getInstance();
    /**
     * Set by start and reassigned in the last test; shown, question and click all read it, so
     * start must run first.
     */
    private SurveysActivity activity;

    @Before
    public void setUp() {
        TestBackend.get();
    }

    /** The outstanding surveys, as the notifications screen loads them. */
    private Survey[] outstanding() {
        // Holds the callback's result for the polling wait; an error stores null, which leaves the
        // wait unsatisfied instead of returning a result.
        AtomicReference<Survey[]> surveys = new AtomicReference<>();
        new SurveyNotificationsRepository(app).makeSurveyNotificationRequest(surveys::set, e -> surveys.set(null));
        TestBackend.await(() -> surveys.get() != null);
        return surveys.get();
    }

    private void start(String condition, boolean joinStudy) {
        TestBackend.login(condition);
        // Joining the study before the fetch below puts the study's survey among the outstanding
        // ones.
        if (joinStudy) CalendarTest.submit(ApiConstants.STUDY_CODE_API, new StudyCode("STUDY-2024"));
        // Index 0 is taken as the condition's survey and, after joining, index 1 as the study's;
        // this relies on the order in which the request returns them.
        Survey survey = outstanding()[joinStudy ? 1 : 0];
        activity = Robolectric.buildActivity(SurveysActivity.class,
                new Intent(app, SurveysActivity.class).putExtra("Survey", survey)).setup().get();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Waits until the container holds a fragment of the wanted type, then looks it up again to
        // return it cast.
        TestBackend.await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The question page the pager shows. */
    private BaseQuestionFragment question() {
        // The pager also keeps neighbouring pages as child fragments; its adapter marks only the
        // current page menu-visible, so that flag picks the shown question.
        for (Fragment f : shown(SurveyFragment.class).getChildFragmentManager().getFragments())
            if (f.isMenuVisible()) return (BaseQuestionFragment) f;
        throw new AssertionError("no question shown");
    }

    private void answer(String text) {
        ((EditText) question().requireView().findViewById(R.id.etAnswer)).setText(text);
    }

    private void choose(int index) {
        ListView choices = question().requireView().findViewById(R.id.lvChoices);
        // Passes no view, so the list's item click listener must work from the position alone.
        choices.performItemClick(null, index, 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The condition is already true, so this wait adds only what a single call to
        // TestBackend.await does before it returns.
        TestBackend.await(() -> true);
    }

    @Test
    public void answersEveryQuestionTypeAndSubmits() {
        start("kidney-transplant", false);
        shown(SurveyFragment.class);
        // Next with no choice made keeps the first question, "overall", on screen and shows its
        // error text.
        click(R.id.btnNext);
        assertEquals(View.VISIBLE, question().requireView().findViewById(R.id.tvError).getVisibility());
        assertEquals("overall", question().getQuestionId());

        // The fourth choice leads to "unwell_reason"; the next test shows the first choice
        // skipping it.
        choose(3);
        click(R.id.btnNext);
        assertEquals("unwell_reason", question().getQuestionId());
        answer("Back pain");
        click(R.id.btnNext);
        answer("24");
        // The second setText replaces the first, so only "12345678901" is on this page when Next
        // is clicked.
        answer("12345678901");
        click(R.id.btnNext);
        assertEquals("sleep_hours", question().getQuestionId());
        answer("8");
        click(R.id.btnNext);
        assertEquals("last_clinic_visit", question().getQuestionId());
        // Clicking the date field opens a DatePickerDialog; updateDate takes a zero-based month,
        // and the positive button confirms the date as the answer.
        question().requireView().findViewById(R.id.etAnswer).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.btnSubmit);

        shown(CompletionFragment.class);
        // RESULT_OK is set for the caller, and the submitted survey no longer counts as
        // outstanding.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, outstanding().length);
    }

    @Test
    public void conditionsSkipQuestionsAndPreviousRetracesThePath() {
        start("kidney-transplant", false);
        choose(0);
        click(R.id.btnNext);
        // The first choice skips "unwell_reason" and goes straight to "sleep_hours".
        assertEquals("sleep_hours", question().getQuestionId());
        // Previous returns to "overall", not to the skipped question, so it follows the pages
        // actually visited.
        click(R.id.btnPrevious);
        assertEquals("overall", question().getQuestionId());
        choose(3);
        click(R.id.btnNext);
        assertEquals("unwell_reason", question().getQuestionId());
        answer("Back pain");
        click(R.id.btnNext);
        assertEquals("sleep_hours", question().getQuestionId());
        // With "unwell_reason" on the path this time, Previous from "sleep_hours" goes back to it.
        click(R.id.btnPrevious);
        assertEquals("unwell_reason", question().getQuestionId());
    }

    @Test
    public void studySurveyAsksConsentThenBinaryChoiceWithPostTextAndEndMessage() {
        start("kidney-transplant", true);
        // Joining the study makes this survey open on its consent page before any question.
        ConsentsFragment consent = shown(ConsentsFragment.class);
        assertEquals("Research survey", ((TextView) consent.requireView().findViewById(R.id.tvConsentName)).getText().toString());
        click(R.id.btnAgree);

        // The study survey's first question hides Next, and its binary choice buttons move the
        // survey on.
        assertEquals(View.GONE, shown(SurveyFragment.class).requireView().findViewById(R.id.btnNext).getVisibility());
        question().requireView().findViewById(R.id.btnBinaryChoicePositive).performClick();
        // The positive answer shows a text page whose message mentions "stop smoking"; Finish on
        // that page goes on to "years_smoked".
        SurveyPostQuestionTextFragment text = shown(SurveyPostQuestionTextFragment.class);
        assertTrue(((TextView) text.requireView().findViewById(R.id.tvMessage)).getText().toString().contains("stop smoking"));
        click(R.id.btnFinish);

        assertEquals("years_smoked", question().getQuestionId());
        answer("12");
        click(R.id.btnSubmit);
        // After the submit, the end message shows before the completion page, which Finish then
        // opens.
        SurveyEndMessageFragment end = shown(SurveyEndMessageFragment.class);
        assertEquals("Thank you for taking part in the study.",
                ((TextView) end.requireView().findViewById(R.id.tvMessage)).getText().toString());
        click(R.id.btnFinish);
        shown(CompletionFragment.class);
    }

    @Test
    public void exitAnswerSubmitsAtOnceAndDisagreeingWithAMandatoryConsentLeaves() {
        start("kidney-transplant", true);
        shown(ConsentsFragment.class);
        // Disagreeing with this mandatory consent shows the must_agree_consent toast and finishes
        // the activity.
        click(R.id.btnDisagree);
        assertEquals(app.getString(R.string.must_agree_consent), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Nothing was submitted, so the study survey is still outstanding at index 1, and a fresh
        // activity can reopen it without logging in again.
        activity = Robolectric.buildActivity(SurveysActivity.class,
                new Intent(app, SurveysActivity.class).putExtra("Survey", outstanding()[1])).setup().get();
        click(R.id.btnAgree);
        shown(SurveyFragment.class);
        // The negative answer is an exit answer and goes straight to the end message.
        question().requireView().findViewById(R.id.btnBinaryChoiceNegative).performClick();
        shown(SurveyEndMessageFragment.class);
        // At least two surveys were outstanding before; one left means the exit answer alone
        // submitted the study survey.
        assertEquals(1, outstanding().length);
    }
}
