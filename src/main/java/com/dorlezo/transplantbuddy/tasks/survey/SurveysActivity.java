/*
 * Runs one survey as a fixed sequence of screens: each outstanding consent, then each downloaded
 * form, then a completion screen. The Survey comes from the launching intent, and the activity
 * finishes at once without it. loadNextConsent shows consents one at a time until consentsCount
 * reaches the consent total, then starts downloading forms. downloadForm and onResponse fetch the
 * forms strictly one after another, and when the last one arrives completeCurrentSurvey shows them
 * through loadNextForm. The three counters and the downloaded forms are saved in
 * onSaveInstanceState, so a recreated activity resumes at the same step.
 */
package com.dorlezo.transplantbuddy.tasks.survey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.tasks.survey.models.Consent;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyForm;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurveysActivity extends BaseActivity implements SurveyFragment.SurveyFragmentDelegate,
		BaseQuestionFragment.BaseQuestionFragmentDelegate, Response.Listener<SurveyForm> {

	/**
	 * Argument keys shared with the fragments' bundles; ARG_SURVEY is also the intent extra that
	 * onCreate requires.
	 */
	public static final String ARG_SURVEY = "Survey";
	public static final String ARG_CONSENT = "Consent";
	public static final String ARG_FORM = "Form";
	public static final String ARG_QUESTION = "Question";
	public static final String ARG_QUESTION_FORMATTING_HINTS = "QuestionFormattingHints";
	public static final String ARG_CONSENT_NUMBER = "ConsentNumber";
	public static final String ARG_FORM_NUMBER = "FormNumber";
	public static final String ARG_FORM_NAME = "FormName";

	private static final String STATE_FRAGMENT = "fragment"; // Fragment restore.
	/**
	 * Saved beside the current fragment so that recreation restores the downloads and all three
	 * positions instead of starting over.
	 */
	private static final String STATE_FORMS = "forms";
	private static final String STATE_CONSENTS_COUNT = "consentsCount";
	private static final String STATE_FORMS_COUNT = "formsCount";
	private static final String STATE_CURRENT_FORM = "currentForm";

	protected Survey survey;
	/**
	 * Downloaded schemas in the order of survey.getOutstandingForms(), because each download
	 * starts only after the previous response; loadNextForm relies on index i matching form name
	 * i.
	 */
	private ArrayList<SurveyForm> forms;
	private List<Consent> consents;
	/**
	 * consentsCount is the index of the next consent to show, formsCount the number of forms
	 * downloaded, and currentForm the index of the next form to show.
	 */
	private int consentsCount;
	private int formsCount;
	private int currentForm;
	/**
	 * Kept so loadNextConsent can reuse a restored ConsentsFragment; onCreate sets it to null once
	 * restoring is done.
	 */
	private Bundle savedInstance;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.savedInstance = savedInstance;

		setContentView(R.layout.activity_surveys);

		// With no survey extra there is nothing to run, so the else branch finishes the activity.
		if (getIntent().getParcelableExtra(ARG_SURVEY) != null) {
			survey = getIntent().getParcelableExtra(ARG_SURVEY);
			consents = Arrays.asList(survey.getOutstandingConsents());
			forms = new ArrayList<>();
			consentsCount = 0;
			formsCount = 0;
			currentForm = 0;

			// Restoring: the counters and forms come from the bundle and the saved fragment is
			// shown again, instead of the flow restarting at the first consent.
			if (this.savedInstance != null) {
				Fragment sf = getSupportFragmentManager().getFragment(this.savedInstance, STATE_FRAGMENT);
				ArrayList<SurveyForm> savedForms = this.savedInstance.getParcelableArrayList(STATE_FORMS);
				if (savedForms != null) {
					forms = savedForms;
				}
				consentsCount = this.savedInstance.getInt(STATE_CONSENTS_COUNT);
				formsCount = this.savedInstance.getInt(STATE_FORMS_COUNT);
				currentForm = this.savedInstance.getInt(STATE_CURRENT_FORM);
				showFragment(sf);
				this.savedInstance = null;
			} else {
				loadNextConsent();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Fragment restore.
		Fragment f = getSupportFragmentManager().findFragmentById(com.dorlezo.transplantbuddy.R.id.container);
		getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, f);
		outState.putParcelableArrayList(STATE_FORMS, forms);
		outState.putInt(STATE_CONSENTS_COUNT, consentsCount);
		outState.putInt(STATE_FORMS_COUNT, formsCount);
		outState.putInt(STATE_CURRENT_FORM, currentForm);
	}

	public void loadNextConsent() {
		// With 2 consents, calls with consentsCount 0 and 1 show a consent each, and the third
		// call (count 2) moves on to the downloads.
		if (consentsCount < consents.size()) {
			if (savedInstance != null &&
					getSupportFragmentManager().getFragment(savedInstance, STATE_FRAGMENT) instanceof ConsentsFragment) {
				ConsentsFragment fragment = (ConsentsFragment) getSupportFragmentManager().getFragment(savedInstance, STATE_FRAGMENT);
				consentsCount = fragment.getNumber();
				showFragment(fragment);

				// Advances past the restored consent, so the next call shows the one after it.
				consentsCount++;
			} else {
				ConsentsFragment fragment = new ConsentsFragment();
				Bundle bundle = new Bundle();

				bundle.putParcelable(ARG_SURVEY, survey);
				bundle.putParcelable(ARG_CONSENT, consents.get(consentsCount));
				bundle.putInt(ARG_CONSENT_NUMBER, consentsCount);
				fragment.setArguments(bundle);

				showFragment(fragment);

				consentsCount++;
			}
		} else {
			// Starts with the first outstanding form; onResponse chains the remaining downloads.
			downloadForm(survey.getOutstandingForms()[0]);
		}
	}

	@Override
	public int getSurveyId() {
		return survey.getId();
	}

	@Override
	public String getSurveyName() {
		return survey.getName();
	}

	public void downloadForm(String formName) {
		String lastProfileToken = getTransplantApplication().getAccountManager().getProfileToken();

		// The form name fills the placeholder in the schema URL format.
		String formUrl = String.format(ApiConstants.FORM_SCHEMA_API, formName);

		// The activity is passed twice; its onResponse receives the parsed SurveyForm.
		Request request = new AuthRequest<SurveyForm>(formUrl, lastProfileToken, SurveyForm.class, this, this);

		// Content stays hidden behind the progress bar until every form has arrived; onResponse
		// hides the bar after the last one.
		findViewById(com.dorlezo.transplantbuddy.R.id.container).setVisibility(View.GONE);
		findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.VISIBLE);

		sendRequest(request);
	}

	@Override
	public void onResponse(SurveyForm response) {
		forms.add(response);
		formsCount++;

		// With 3 outstanding forms, responses 1 and 2 request forms [1] and [2], and the third
		// makes formsCount 3 and starts showing forms.
		if (formsCount == survey.getOutstandingForms().length) {
			completeCurrentSurvey();
			findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
		} else {
			downloadForm(survey.getOutstandingForms()[formsCount]);
		}
	}

	@Override
	protected void onError(String error, Exception e) {
		super.onError(error, e);
		// The progress bar and the content are both hidden, leaving only the error text in view.
		findViewById(com.dorlezo.transplantbuddy.R.id.container).setVisibility(View.GONE);
		findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
		TextView tvError = (TextView) findViewById(R.id.tvError);
		tvError.setText(error);
		tvError.setVisibility(View.VISIBLE);
	}

	@Override
	public void completeCurrentSurvey() {
		// With 3 forms, calls with currentForm 0, 1 and 2 each show a form, and the fourth call
		// records the submission and shows the completion screen.
		if (currentForm < formsCount) {
			loadNextForm();
		} else {
			getTransplantApplication().getUserTracker().recordAction(
					UserAction.SUBMIT_SURVEY, survey.getName());

			surveySubmitted();
		}
	}

	/**
	 * Protected, so a subclass can replace what follows submission.
	 */
	protected void surveySubmitted() {
		showFragment(new CompletionFragment());
	}

	protected void loadNextForm() {
		SurveyFragment fragment = new SurveyFragment();
		Bundle bundle = new Bundle();

		bundle.putParcelable(ARG_FORM, forms.get(currentForm));
		bundle.putString(ARG_FORM_NAME, survey.getOutstandingForms()[currentForm]);
		bundle.putInt(ARG_FORM_NUMBER, currentForm);
		fragment.setArguments(bundle);

		showFragment(fragment);
		// Incremented only after the fragment is built from the current index, so it then points
		// at the next form.
		currentForm++;
	}

	@Override
	public void onBackPressed() {
		getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
		// Back is recorded and only opens the confirmation dialog; the activity closes only if the
		// user picks leave.
		showExitDialog();
	}

	protected void showExitDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.leave_survey)
				.setMessage(R.string.want_to_leave)
				.setPositiveButton(R.string.continue_option, null)
				.setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so each one counts as handled here.
		return true;
	}

	@Override
	public void showFragment(Fragment fragment) {
		super.showFragment(fragment);
	}

	@Override
	public void showFragmentAddToBackStack(Fragment f) {
		super.showFragmentAddToBackStack(f);
	}


	@Override
	public void clickNextButton() {
		// Forwarded only when the container holds a SurveyFragment; otherwise the call does
		// nothing.
		Fragment questionFragment = getSupportFragmentManager().findFragmentById(com.dorlezo.transplantbuddy.R.id.container);
		if (questionFragment instanceof SurveyFragment) {
			((SurveyFragment) questionFragment).clickNextButton();
		}
	}

	@Override
	public void hideSurveyControlButtons() {
		Fragment questionFragment = getSupportFragmentManager().findFragmentById(com.dorlezo.transplantbuddy.R.id.container);
		if (questionFragment instanceof SurveyFragment) {
			((SurveyFragment) questionFragment).hideSurveyControlButtons();
		}
	}

}
