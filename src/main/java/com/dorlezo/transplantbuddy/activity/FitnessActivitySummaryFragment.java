/*
 * Shows one fitness metric, either steps or distance as chosen by the fragment's tag, by comparing
 * the total against its target with a progress bar, a mascot image and coloured feedback text. The
 * summary and date come from the arguments bundle built by the tab fragment, and both are saved
 * with the instance state. For today's date, tapping the target opens a dialog that parses the
 * input, writes it to the patient profile and sends it as a PATCH request. The targets in the
 * response are copied back into the summary and the view is redrawn. A progress dialog stays up
 * until the request succeeds or fails.
 */
package com.dorlezo.transplantbuddy.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.ActivitySummary;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.UnitUtils;
import com.dorlezo.transplantbuddy.utils.Utils;

import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

public class FitnessActivitySummaryFragment extends BaseFragment {

    /**
     * Bundle key under which the tab fragment passes the summary parcelable.
     */
    public static final String ARG_FITNESS_SUMMARY = "fitness_summary";
    private ActivitySummary activitySummary;
    private TextView tvActivityDesiredTitle;
    private TextView tvActivityTotalTitle;
    private TextView tvActivityTotalValue;
    private TextView tvActivityDesiredValue;
    private ProgressBar bpActivitySummary;
    private ImageView ivActivityFeedback;
    private TextView tvActivityFeedback;
    private ProgressDialog dialogConnection;
    private Calendar date;
    /**
     * Default-locale formatter for step counts, so 12345 may be shown with a grouping separator,
     * e.g. "12,345".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments both fields stay null, so displaySummary draws nothing and the target
        // is not clickable.
        if (arguments != null) {
            activitySummary = arguments.getParcelable(ARG_FITNESS_SUMMARY);
            date = (Calendar) arguments.getSerializable(FitnessActivityTabFragment.ARG_DATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activitySummary != null) {
            outState.putParcelable(ARG_FITNESS_SUMMARY, activitySummary);
        }
        if (date != null) {
            // The date is saved under the tab fragment's key, the same name the arguments use.
            outState.putSerializable(FitnessActivityTabFragment.ARG_DATE, date);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only the summary is read back here. The redraw runs after onCreateView so the views
        // already exist.
        if (savedInstanceState != null) {
            activitySummary = savedInstanceState.getParcelable(ARG_FITNESS_SUMMARY);
            displaySummary();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_summary, container, false);
        tvActivityFeedback = (TextView) view.findViewById(R.id.tvActivityFeedback);
        tvActivityTotalValue = (TextView) view.findViewById(R.id.tvActivityTotalValue);
        tvActivityDesiredValue = (TextView) view.findViewById(R.id.tvActivityDesiredValue);
        tvActivityTotalTitle = (TextView) view.findViewById(R.id.tvActivityTotalTitle);
        tvActivityDesiredTitle = (TextView) view.findViewById(R.id.tvActivityDesiredTitle);
        ivActivityFeedback = (ImageView) view.findViewById(R.id.ivActivityFeedback);
        bpActivitySummary = (ProgressBar) view.findViewById(R.id.bpActivitySummary);
        // Needs the views bound above. With a null summary the layout is left as inflated.
        displaySummary();

        // Only today's target can be edited. For past dates the value gets no click listener.
        if (date != null && Utils.isDateToday(date)) {
            tvActivityDesiredValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag comes from the tab spec. A tag other than the two constants opens no
                    // dialog.
                    switch (getTag()) {
                        case FitnessActivityTabFragment.TAG_STEPS:
                            displayChangeDesiredValueDialog(activitySummary.getTargetSteps().toString());
                            break;
                        case FitnessActivityTabFragment.TAG_DISTANCE:
                            // The unit preference is read with an empty default here, while
                            // displayDistance defaults to "km".
                            String distanceUnit = getTransplantApplication()
                                    .getSharedPreferences().getString("distance", "");
                            displayChangeDesiredValueDialog(UnitUtils.createDistanceString(activitySummary.getTargetDistance(), distanceUnit));
                            break;
                    }
                }
            });
        }

        return view;
    }


    private void displaySummary() {
        if (activitySummary != null) {
            // The tag picks the metric. Any other tag leaves the views unchanged.
            switch (getTag()) {
                case FitnessActivityTabFragment.TAG_STEPS:
                    displaySteps();
                    break;
                case FitnessActivityTabFragment.TAG_DISTANCE:
                    displayDistance();
                    break;
            }
        }
    }

    private void displaySteps() {
        Integer steps = activitySummary.getSteps();
        Integer desiredSteps = activitySummary.getTargetSteps();
        // Both counts are converted to float so that one feedback routine serves steps and
        // distance.
        displayFeedback(steps.floatValue(), desiredSteps.floatValue());
        // Each number is followed by the localized word for steps.
        String totalSteps = String.format("%s %s", numberFormat.format(steps), getString(R.string.steps));
        String desiredStepsString = String.format("%s %s", numberFormat.format(desiredSteps), getString(R.string.steps));
        tvActivityTotalValue.setText(totalSteps);
        tvActivityDesiredValue.setText(desiredStepsString);
        tvActivityTotalTitle.setText(R.string.total_steps);
        tvActivityDesiredTitle.setText(R.string.desired_steps);
    }

    private void displayDistance() {
        Float distance = activitySummary.getDistance();
        Float desiredDistance = activitySummary.getTargetDistance();
        displayFeedback(distance, desiredDistance);
        // The unit preference defaults to "km", and UnitUtils builds the text with its unit.
        tvActivityTotalValue.setText(UnitUtils.createDistanceStringWithUnit(distance, getTransplantApplication().getSharedPreferences()
                .getString("distance", "km")));
        tvActivityDesiredValue.setText(UnitUtils.createDistanceStringWithUnit(desiredDistance, getTransplantApplication().getSharedPreferences()
                .getString("distance", "km")));
        tvActivityTotalTitle.setText(R.string.total_distance);
        tvActivityDesiredTitle.setText(R.string.desired_distance);
    }

    /**
     * Picks one of three states. Reached is green with the active mascot. Below target today is
     * orange with the motivated mascot. Below target on another day is red with the lazy mascot.
     * Example: 4000 of 6000 steps today gives orange with the not-reached-yet text, and 0 of 6000
     * today gives the zero-progress text.
     */
    private void displayFeedback(Float total, Float desired) {
        // A null date counts as not today.
        Boolean isToday = date != null && DateUtils.isToday(date.getTimeInMillis());
        // Removes a green tint left by an earlier draw, so raising the target above the total
        // brings back the default bar colour.
        bpActivitySummary.getProgressDrawable().clearColorFilter();
        // Reaching the target exactly counts as reached, e.g. 6000 of 6000.
        if (total >= desired) {
            bpActivitySummary.getProgressDrawable().setColorFilter(getResources().getColor(R.color.pie_chart_light_green), PorterDuff.Mode.SRC_IN);
            ivActivityFeedback.setImageResource(R.drawable.active_mascot);
            tvActivityFeedback.setText(isToday ? R.string.activity_target_reached_today: R.string.activity_target_reached);
            tvActivityTotalValue.setTextColor(getResources().getColor(R.color.pie_chart_light_green));
            tvActivityFeedback.setTextColor(getResources().getColor(R.color.pie_chart_light_green));
        } else if (isToday) {
            ivActivityFeedback.setImageResource(R.drawable.motivated_mascot);
            tvActivityFeedback.setText(total == 0 ? R.string.activity_progress_zero_today: R.string.activity_target_not_reached_yet);
            tvActivityTotalValue.setTextColor(getResources().getColor(R.color.orange));
            tvActivityFeedback.setTextColor(getResources().getColor(R.color.orange));
        } else {
            ivActivityFeedback.setImageResource(R.drawable.lazy_mascot);
            tvActivityFeedback.setText(R.string.activity_target_not_reached);
            tvActivityTotalValue.setTextColor(getResources().getColor(R.color.graph_red));
            tvActivityFeedback.setTextColor(getResources().getColor(R.color.graph_red));
        }
        // The bar shows the total as a percentage of the target. A target of 5.8 with a total of
        // 2.9 gives max 100 and progress 50.
        bpActivitySummary.setMax(100);
        // A total above target gives over 100, e.g. 7500 of 5000 gives 150, which the bar clamps
        // to full.
        bpActivitySummary.setProgress(Math.round(100 * total / desired));
    }



    /**
     * The input field is prefilled with oldValue and its key listener depends on the metric.
     */
    private void displayChangeDesiredValueDialog(String oldValue) {
        final EditText input = new EditText(getActivity());
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.customise_goal);
        switch (getTag()) {
            case FitnessActivityTabFragment.TAG_STEPS:
                dialog.setMessage(R.string.set_desired_steps);
                // Steps accept digits only. Distance also allows '.' and ',', and both are read as
                // the default locale's decimal separator.
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                break;
            case FitnessActivityTabFragment.TAG_DISTANCE:
                dialog.setMessage(R.string.set_desired_distance);
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                break;
        }
        if (oldValue != null) {
            input.setText(oldValue);
            // Puts the cursor after the prefilled text so typing continues from there.
            input.setSelection(input.getText().length());
        }

        dialog.setView(input);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The profile is loaded only when OK is pressed. A SQLException surfaces as a
                // RuntimeException.
                Patient patient = loadProfile();
                try {
                    switch (getTag()) {
                        case FitnessActivityTabFragment.TAG_STEPS:
                            // Parses with the default-locale number format and truncates to int
                            // with intValue.
                            patient.setDesiredSteps(NumberFormat.getNumberInstance().parse(input.getText().toString()).intValue());
                            break;
                        case FitnessActivityTabFragment.TAG_DISTANCE:
                            String inputUnit = getTransplantApplication().getSharedPreferences().getString("distance", "");
                            NumberFormat distanceFormat = NumberFormat.getNumberInstance();
                            // Grouping is off, so after both '.' and ',' become the locale's
                            // decimal separator the text is read as a decimal. Example: with ','
                            // as separator, "5.8" becomes "5,8" and parses to 5.8. Parsing stops
                            // at the first character it cannot use.
                            distanceFormat.setGroupingUsed(false);
                            char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                            Float inputValue = distanceFormat.parse(input.getText().toString().replace(',', separator).replace('.', separator)).floatValue();
                            // The value is converted from the unit the user sees to the default
                            // distance unit before it is stored.
                            patient.setDesiredDistance(UnitUtils.convertToDefaultDistance(inputValue, inputUnit));
                            break;
                    }
                } catch (ParseException e) {
                    input.setError(e.getMessage());
                    return;
                }
                updatePatient(patient);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel is only recorded with the user tracker, and the profile is left
                // unchanged.
                getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
            }
        });

        AlertDialog alertDialog = dialog.create();
        // Opens the soft keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private Patient loadProfile() {
        Patient patient;
        try {
            patient = getTransplantApplication().getAccountManager().getPatient();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return patient;
    }

    /**
     * Shows the progress dialog and then PATCHes the whole patient to its endpoint with the
     * profile token. Success updates the summary. Errors reach this fragment's onError because
     * `this` is passed as the error listener.
     */
    private void updatePatient(final Patient patient) {
        displayInformationDialog();
        String token = getTransplantApplication().getAccountManager().getProfileToken();
        Request patientRequest = new SubmitRequest<>(
                Request.Method.PATCH,
                ApiConstants.getPatientApi(patient.getId()),
                token,
                patient,

                // success listener
                new Response.Listener<Patient>() {
                    @Override
                    public void onResponse(Patient patient) {
                        // Redraws with the new targets before the progress dialog closes.
                        updateFitnessSummary(patient);
                        dismissConnectionDialog();
                    }
                },

                // error listener
                this
        );

        sendRequest(patientRequest);
    }

    private void dismissConnectionDialog() {
        if (dialogConnection != null) {
            dialogConnection.dismiss();
            // Set to null so that a second dismiss call does nothing.
            dialogConnection = null;
        }
    }

    private void displayInformationDialog() {
        // Each request creates a new dialog and keeps it in dialogConnection.
        dialogConnection = new ProgressDialog(getActivity());
        dialogConnection.setTitle(getString(R.string.sending_data));
        dialogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogConnection.show();
    }

    @Override
    protected void onError(String response) {
        super.onError(response);
        // Closes the progress dialog after the base error handling.
        dismissConnectionDialog();
    }

    /**
     * Copies both targets from the returned patient, so the display shows the stored values.
     */
    public void updateFitnessSummary(Patient patient) {
        activitySummary.setDistanceTarget(patient.getDesiredDistance());
        activitySummary.setStepsTarget(patient.getDesiredSteps());
        displaySummary();
    }

}
