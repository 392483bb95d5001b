/*
 * Runs one survey form as a questionnaire with one question per page, moving between pages by the
 * form's branching rules and posting the answers to the form endpoint. onCreate builds the adapter
 * from the arguments, and onViewCreated attaches it to the non-swipeable pager. Next validates the
 * page, then either exits at an exit point or records the page in surveyPath and asks the form for
 * the next index; Previous pops that path. finishSurvey adds the survey id, and the location when
 * one is available, then submitSurveyForm posts the map. The reply either shows a completion
 * message or completes the survey through the SurveyFragmentDelegate, which onAttach requires the
 * host to implement. The error listener restores the controls and sends field errors to their
 * question's page.
 */
package com.dorlezo.transplantbuddy.tasks.survey;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.location.Geoposition;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequestCustom;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyConditionalPostQuestionText;
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyExitPoint;
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyForm;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.NonSwipeableViewPager;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SurveyFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, Response.Listener<Map> {

    private SurveyForm form;
    private String formName;
    private int formNumber;
    private NonSwipeableViewPager vpQuestions;
    private QuestionPagerAdapter qpAdapter;
    private Button btnNext;
    private Button btnPrevious;
    private Button btnSubmit;
    private SurveyFragmentDelegate activityRef;
    /**
     * Records each page left by Next, so that Previous retraces the branched route rather than
     * stepping back by one. surveyPathIndex counts the entries it holds.
     */
    private List<Integer> surveyPath = new ArrayList<>();
    /**
     * Grows and shrinks with surveyPath, so it equals the path's size. The error handler uses a
     * value above 0 to decide whether Previous is shown again.
     */
    private int surveyPathIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        form = getArguments().getParcelable("Form");
        formName = getArguments().getString("FormName");
        formNumber = getArguments().getInt("FormNumber");
        // Built once per fragment instance, before any view exists, from the form in the
        // arguments; onViewCreated attaches it.
        qpAdapter = new QuestionPagerAdapter(getChildFragmentManager(), form);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vpQuestions = view.findViewById(R.id.vpQuestions);
        // The limit is the number of all form fields, which is at least the page count, so the
        // pager keeps every question page alive. The answer readers need this, because they query
        // fragments by index.
        vpQuestions.setOffscreenPageLimit(form.getQuestionFields().size());
        vpQuestions.setAdapter(qpAdapter);
        vpQuestions.addOnPageChangeListener(this);
        // The adapter needs the pager so that setMessage can jump to a page that has an error.
        qpAdapter.setViewPager(vpQuestions);
        initButtons();

        if(form.getFormStyle().getFooter() != null) {
            view.findViewById(R.id.tvFooter).setVisibility(View.VISIBLE);
            TextView footerText = ((TextView) view.findViewById(R.id.tvFooter));
            footerText.setText(Html.fromHtml(form.getFormStyle().getFooter()));
        }
        //show the survey layout
        ((ViewGroup) getView().getParent()).setVisibility(View.VISIBLE);
        // With a single page there is no Next step, so Submit replaces Next from the start.
        if (qpAdapter.getCount() == 1) {
            view.findViewById(R.id.btnNext).setVisibility(View.GONE);
            view.findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the delegate fails here, at attach time, rather than
        // later during submission.
        if (context instanceof SurveyFragmentDelegate) {
            activityRef = (SurveyFragmentDelegate) context;
        } else {
            throw new RuntimeException(context.getClass().getName()
                    + " must implement SurveyFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityRef = null;
    }

    private void initButtons() {
        btnNext = findViewById(R.id.btnNext);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnNext.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Collects the untyped string answers for pages 0 to the current page by index, not by
     * surveyPath. For example, at page 2 after the route 0 then 2, page 1's answer is included
     * even though that page was skipped.
     */
    private Map<String, String> getCurrentAnswers() {
        int current = vpQuestions.getCurrentItem();
        Map<String, String> answers = new HashMap<>();
        for (int i = 0; i <= current; i++) {
            answers.put(qpAdapter.getQuestionFragment(i).getQuestionId(),
                    qpAdapter.getQuestionFragment(i).getStringAnswer());
        }
        return answers;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                getTransplantApplication().getUserTracker().recordAction(UserAction.NEXT);
                // A page that fails validation leaves the pager where it is.
                if (qpAdapter.validateAnswer(vpQuestions.getCurrentItem())) {
                    // A matching exit point submits the survey at once and skips the remaining
                    // pages.
                    if (shouldExitSurvey()) {
                        finishSurvey();
                    } else {
                        String nextText = getPostQuestionText();
                        if (nextText != null) {
                            // The text is shown in an added fragment while the pager still
                            // advances beneath it.
                            SurveyPostQuestionTextFragment dialog = SurveyPostQuestionTextFragment.newInstance(nextText);
                            activityRef.showFragmentAddToBackStack(dialog);
                            proceedToNextSurveyQuestion();
                        } else {
                            proceedToNextSurveyQuestion();
                        }
                    }
                }
                break;
            case R.id.btnPrevious:
                getTransplantApplication().getUserTracker().recordAction(UserAction.PREVIOUS);
                // Pre-decrement pops the page pushed before the last Next. For example, after 0 →
                // 2 the path is [0] and the index is 1; Previous pops entry 0 and shows page 0.
                vpQuestions.setCurrentItem(surveyPath.remove(--surveyPathIndex));
                break;
            case R.id.btnSubmit:
                // Submit checks only the current page's answer before finishing.
                if (qpAdapter.validateAnswer(vpQuestions.getCurrentItem())) {
                    finishSurvey();
                }
                break;
        }
    }

    /**
     * Reports an exit when both the current question id and the typed string answer equal an exit
     * point's question and answer. The first match ends the search.
     */
    private boolean shouldExitSurvey() {
        BaseQuestionFragment currFragment = qpAdapter.getCurrentItem();
        String questionId = currFragment.getQuestionId(); //the question
        String selectedAnswer = currFragment.getStringAnswer(currFragment.getType()); //the option user chose
        for (SurveyExitPoint surveyExitPoint : form.getFormStyle().getExitPoints()) {
            if (questionId.equals(surveyExitPoint.getQuestion()) && selectedAnswer.equals(surveyExitPoint.getIfAnswer()))
                return true;
        }
        return false;
    }

    /**
     * Returns the text of the first rule matching the current question and its untyped string
     * answer, or null when no rule matches.
     */
    private String getPostQuestionText() {
        String currentQuestion = qpAdapter.getCurrentItem().getQuestionId();
        String currentAnswer = qpAdapter.getCurrentItem().getStringAnswer();
        for (SurveyConditionalPostQuestionText postQuestionText : form.getFormStyle().getConditionalPostQuestionTexts()) {
            if (currentQuestion.equals(postQuestionText.getQuestion()) && currentAnswer.equals(postQuestionText.getIfAnswer()))
               return postQuestionText.getText() ;
        }
        return null;
    }

    private void proceedToNextSurveyQuestion() {
        // The page is pushed before the move, so Previous can return to it along the branched
        // route.
        surveyPath.add(vpQuestions.getCurrentItem());
        surveyPathIndex++;

        // The form decides the next index from the current index and the answers gathered so far.
        int nextQuestionIndex = form.getNextQuestionIndex(vpQuestions.getCurrentItem(), getCurrentAnswers());
        vpQuestions.setCurrentItem(nextQuestionIndex);

    }

    private void finishSurvey() {
        final Map<String, Object> map = qpAdapter.getAnswers();
        if (map != null) {
            map.put("survey", activityRef.getSurveyId());
            // Both callbacks submit, so the survey is sent whether or not a location fix arrives.
            // Only success adds a "location" entry.
            final DeviceLocationManager deviceLocationManager = new DeviceLocationManager(getActivity(), new DeviceLocationManager.OnLastLocationListener() {
                @Override
                public void onSuccess(Location lastLocation) {
                   // The Geoposition is built from the longitude string first, then the latitude
                   // string.
                   Geoposition geoposition = new Geoposition(DeviceLocationManager.getStringLongitude(lastLocation), DeviceLocationManager.getStringLatitude(lastLocation));
                   com.dorlezo.transplantbuddy.api.models.location.Location location = new com.dorlezo.transplantbuddy.api.models.location.Location(geoposition);
                   map.put("location", location);
                    submitSurveyForm(map);
                }

                @Override
                public void onFailed() {
                     submitSurveyForm(map);
                }
            });

            // Without fine-location permission or with location services off, the form is
            // submitted at once without a location.
            if (deviceLocationManager.hasAccessFineLocationPermission() && deviceLocationManager.isLocationEnabled()) {
                deviceLocationManager.requestSingleLocation();
            } else {
                submitSurveyForm(map);
            }

        }
    }

    /**
     * Hides the pager and all three controls while the request is pending; the error listener
     * reverses this.
     */
    public void showProgressbar() {
        findViewById(R.id.btnNext).setVisibility(View.GONE);
        findViewById(R.id.btnPrevious).setVisibility(View.GONE);
        findViewById(R.id.btnSubmit).setVisibility(View.GONE);
        findViewById(R.id.vpQuestions).setVisibility(View.GONE);
        findViewById(R.id.progressBarHoriz).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        if (findViewById(R.id.card_view) != null)
            findViewById(R.id.card_view).setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Progress is position / (attached page views - 1) × 100, rounded. With 5 pages kept
        // attached, position 2 gives 2/4 = 50.
        int progress = Math.round(((float) position / (vpQuestions.getChildCount() - 1)) * 100);
        ((ProgressBar) findViewById(R.id.progressBarHoriz)).setProgress(progress);
        // A mandatory yes/no question hides all three buttons, so advancing comes through
        // clickNextButton.
        if (qpAdapter.getCurrentItem().isBinaryChoiceQuestion()
                && qpAdapter.getCurrentItem().isMandatoryQuestion()) {
            hideSurveyControlButtons();
        } else {
            if (position == 0) {
                findViewById(R.id.btnPrevious).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnPrevious).setVisibility(View.VISIBLE);
            }

            // The last page shows Submit instead of Next, unless it is a yes/no question.
            if (position == qpAdapter.getCount() - 1
                    && !qpAdapter.getCurrentItem().isBinaryChoiceQuestion()) {
                findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
                findViewById(R.id.btnNext).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnSubmit).setVisibility(View.GONE);
                findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResponse(Map response) { //returned when survey form has been sent to server successfully
        String completionMessage = (String) response.get("completion_message"); //returned from the server

        if (completionMessage != null) {
            // When the server sends a completion message, it is shown instead of completing the
            // survey here.
            activityRef.showFragment(SurveyEndMessageFragment.newInstance(completionMessage));
        } else {
            getTransplantApplication().getUserTracker().surveyCompleted(activityRef.getSurveyName());
            activityRef.completeCurrentSurvey();
        }
    }

    private void submitSurveyForm(final Map<String, Object> map) {
        // formName is put into the endpoint URL's format string.
        String url = String.format(ApiConstants.SUBMIT_FORM_API, formName);

        String token = getTransplantApplication().getAccountManager().getProfileToken();
        // The reply is parsed as a Map, and onResponse receives it on success.
        SubmitRequestCustom<Map, Map> request = new SubmitRequestCustom<>(Request.Method.POST, url, token, Map.class, map, this, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        findViewById(R.id.vpQuestions).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBarHoriz).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        if (findViewById(R.id.card_view) != null) {
                            findViewById(R.id.card_view).setVisibility(View.VISIBLE);
                        }
                        // A yes/no page keeps its buttons hidden. Otherwise Submit returns, and
                        // Previous returns when the path holds a page.
                        if (!qpAdapter.getCurrentItem().isBinaryChoiceQuestion()) {
                            if (surveyPathIndex > 0)
                                findViewById(R.id.btnPrevious).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
                        }
                        String errorType = "";
                        if (error instanceof NoConnectionError) {
                            errorType = getString(R.string.no_internet);
                            onError(errorType);
                        } else {
                            try {
                                // The error body is read as a JSON object that maps field names to
                                // arrays of messages. A missing response body or bad JSON ends up
                                // in the catch below, which only prints the exception.
                                JSONObject object = new JSONObject(new String(error.networkResponse.data, "utf-8"));

                                Iterator<String> keys = object.keys();
                                String errorMessage = "";
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    StringBuilder comb = new StringBuilder();
                                    // Joins the messages with ", ". For example ["Required", "Too
                                    // long"] gives "Required, Too long".
                                    for (int i = 0; i < object.getJSONArray(key).length(); i++) {
                                        String s = object.getJSONArray(key).getString(i);
                                        comb.append(s).append(", ");
                                    }
                                    if (comb.length() > 0)
                                        errorMessage = comb.substring(0, comb.length() - 2);
                                    else
                                        errorMessage = "";
                                    // The first key that has messages and names a question moves
                                    // to that page, shows the error there, and stops the handler.
                                    if (object.getJSONArray(key).length() > 0 && qpAdapter.setMessage(key, errorMessage)) {
                                        findViewById(R.id.btnPrevious).setVisibility(surveyPathIndex > 0 ? View.VISIBLE : View.GONE);
                                        findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
                                        return;
                                    }
                                }
                                // When no key names a question, only the text built from the last
                                // key reaches onError.
                                onError(errorMessage);
                            } catch (Exception r) {
                                r.printStackTrace();
                            }
                        }
                    }
                }

        );
        sendRequest(request);
        // The request is queued before the progress state is shown.
        showProgressbar();
    }

    /**
     * performClick runs the listener even when Next is hidden, so validation, exit points and
     * branching still apply.
     */
    public void clickNextButton() {
        btnNext.performClick();

    }

    public void hideSurveyControlButtons() {
        btnNext.setVisibility(View.GONE);
        btnPrevious.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host activity; the fragment uses it to learn the survey id and name, show
     * follow-up fragments and mark the survey complete.
     */
    public interface SurveyFragmentDelegate {
        String getSurveyName();
        void completeCurrentSurvey();
        void showFragmentAddToBackStack(Fragment fragment);
        void showFragment(Fragment fragment);
        int getSurveyId();

    }
}
