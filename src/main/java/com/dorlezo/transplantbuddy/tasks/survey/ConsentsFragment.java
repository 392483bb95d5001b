/*
 * Shows one consent and posts the user's agree or disagree choice to the agreements endpoint as an
 * Agreement. onViewCreated reads the survey, consent and position from the arguments and routes
 * both buttons to onClick. onClick builds the Agreement from the consent id, the choice and the
 * survey id, and sends it with the profile token. A successful reply asks the hosting
 * SurveysActivity to load the next consent, so the fragment only works inside that activity.
 * Declining a mandatory consent also shows a message and finishes the activity.
 */
package com.dorlezo.transplantbuddy.tasks.survey;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.tasks.survey.models.Agreement;
import com.dorlezo.transplantbuddy.tasks.survey.models.Consent;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class ConsentsFragment extends BaseFragment implements View.OnClickListener, Response.Listener<Agreement> {
    private Survey survey;
    private Consent consent;
    private int consentNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consents, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // The fragment must be created with arguments under these three keys, because onClick
        // needs the survey and the consent later.
        survey = arguments.getParcelable("Survey");
        consent = arguments.getParcelable("Consent");
        consentNumber = arguments.getInt("ConsentNumber");

        TextView tvConsentName = view.findViewById(R.id.tvConsentName);
        tvConsentName.setText(consent.getName());

        TextView tvConsent = view.findViewById(R.id.tvConsent);
        String userText = consent.getUserText();
        // Converting through Html and then calling toString drops all markup, so the consent
        // appears as plain text without links or styling.
        tvConsent.setText(Html.fromHtml(userText).toString());

        view.findViewById(R.id.btnDisagree).setOnClickListener(this);
        view.findViewById(R.id.btnAgree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Agreement agreement;
        String token = getTransplantApplication().getAccountManager().getProfileToken();
        switch (v.getId()) {
            case R.id.btnDisagree:
                agreement = new Agreement(consent.getId(), false, survey.getId());
                // A refusal is posted even for a mandatory consent, so the server still records
                // it.
                sendRequest(new SubmitRequest<>(Request.Method.POST,
                        ApiConstants.AGREEMENTS_API,
                        token, agreement, this, this));

                if (consent.isMandatory()) {
                    Toast.makeText(getContext(), R.string.must_agree_consent, Toast.LENGTH_LONG).show();
                    // The request has already been handed to sendRequest, so the activity finishes
                    // without waiting for the reply.
                    getActivity().finish();
                }
                break;
            case R.id.btnAgree:
                agreement = new Agreement(consent.getId(), true, survey.getId());
                sendRequest(new SubmitRequest<>(Request.Method.POST,
                        ApiConstants.AGREEMENTS_API,
                        token, agreement, this, this));
                break;
        }
    }

    /**
     * The reply body is ignored, and agreeing and disagreeing both lead here. The host is cast to
     * SurveysActivity, so any other host fails at this cast.
     */
    @Override
    public void onResponse(Agreement response) {
        ((SurveysActivity) getActivity()).loadNextConsent();
    }

    /**
     * Returns the "ConsentNumber" argument, which is 0 when that key was never set, since
     * Bundle.getInt defaults to 0.
     */
    public int getNumber() {
        return consentNumber;
    }
}
