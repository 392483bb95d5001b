package com.dorlezo.transplantbuddy.tasks.survey;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;

/**
 * Last screen of a survey, shown once every form is submitted. It sets RESULT_OK on the host, so
 * the screen that started the survey reloads its list; Finish closes the survey.
 */
public class CompletionFragment extends TrackableFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_completion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setResult(Activity.RESULT_OK);

        ((TextView) view.findViewById(R.id.tvMessage)).setText(R.string.thank_you_for_answering);
        Button btnFinish = view.findViewById(R.id.btnFinish);
        btnFinish.setText(R.string.finish);
        btnFinish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        requireActivity().finish();
    }

    @Override
    public String toString() {
        return "SurveyCompletion";
    }
}
