package com.dorlezo.transplantbuddy.medication.create;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.DoseUnitChoice;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.ScheduleOptions;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;
import com.dorlezo.transplantbuddy.ui.SpinnerAdapter;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects a name, a whole-number dose and a unit into a Drug and returns it as the activity
 * result. Unit choices come from the server, so Add stays disabled until they arrive.
 */
public class CreateMedicationActivity extends TrackableActivity
        implements View.OnClickListener {

    /**
     * The launcher starting this activity should pass this extra in
     * the request with a valid {@code Drug} reference
     */
    public static final String ARG_DRUG = "drug";

    /**
     * Launch this activity for result, the result code will be set to
     * {@code RESULT_OK} on success, otherwise
     * {@code RESULT_CANCELED}. The drug with the values from this
     * activity is returned in the result under {@link #ARG_DRUG}
     */
    public static final int REQUEST_CREATE_DRUG = 100;

    /**
     * Saved state key for the drug instance that is being created
     */
    public static final String STATE_DRUG = ARG_DRUG;

    /**
     * EditView for the drug name
     */
    private PMPClearEditText etName;

    /**
     * EditText for the drug dosage
     */
    private PMPClearEditText etDosage;

    /**
     * Spinner that holds the unit of the drug
     */
    private Spinner spUnits;

    /**
     * Button to add the medication
     */
    private Button btnAdd;

    /**
     * The drug instance that was either passed in through ARG_DRUG, loaded
     * from a saved instance state, or created when the activity is
     * started without either
     */
    private Drug drug;

    /**
     * The selected unit choice
     */
    private DoseUnitChoice unitChoice;

    /**
     * Watches text views and updates done button when text validity has been
     * changed
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // Runs on every edit of either field, so Add tracks the current text.
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            updateDoneButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public String toString() {
        return "addCustomMedOnboard";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_medication);

        // Set up click listeners
        findViewById(com.dorlezo.transplantbuddy.R.id.btnCancel).setOnClickListener(this);

        btnAdd = findViewById(com.dorlezo.transplantbuddy.R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        // Text views
        etName = findViewById(R.id.etName);
        etDosage = findViewById(R.id.etDosage);

        spUnits = findViewById(R.id.spUnits);

        // Intent extras are checked before saved state. When the activity was launched with
        // extras, recreation loads the drug from the intent again, not from the saved state.
        if (getIntent().getExtras() != null) {
            // First, load extra arguments into the activity
            drug = getIntent().getExtras().getParcelable(ARG_DRUG);
            displayDrugName();

        } else if (savedInstanceState != null) {
            // Next load any saved instance state
            drug = savedInstanceState.getParcelable(STATE_DRUG);
            displayDrugName();
        } else {
            // Then, make sure to have a valid drug to set information on
            drug = new Drug();
        }

        // Set up text watchers
        etName.addTextChangedListener(textWatcher);
        etDosage.addTextChangedListener(textWatcher);
        // React on each spinner selection
        spUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                updateDoneButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateDoneButton();
            }
        });

        // Digits only: no decimal point or sign can be typed, so the dose is a whole number and
        // collectDrugData parses only digit text.
        etDosage.setKeyListener(
                DigitsKeyListener.getInstance("0123456789"));

        // Add starts disabled, because unitChoice stays null until the fetch returns.
        updateDoneButton();

        // The progress bar is hidden either on the response or in onError.
        fetchUnits();

    }


    /**
     * Up navigation behaves like Cancel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void displayDrugName() {
        etName.setText(drug.getName());
        etName.setSelection(etName.getText().length());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the Drug as last collected. Field edits are copied into it only by
        // collectDrugData.
        outState.putParcelable(STATE_DRUG, drug);
    }


    /**
     * Sends an OPTIONS request with the profile token. The unit choices are read from a nested
     * path in the response, so a null anywhere along that chain throws inside the listener.
     */
    private void fetchUnits() {

        // Create a new request for fetching the drug options and set the results in the spinners
        TransplantApplication app
                = getTransplantApplication();
        sendRequest(new AuthRequest<>(Request.Method.OPTIONS,
                ApiConstants.SCHEDULE_API,
                app.getAccountManager().getProfileToken(),
                ScheduleOptions.class,
                new Response.Listener<
                        ScheduleOptions>() {
                    @Override
                    public void onResponse(
                            ScheduleOptions scheduleOptions) {

                        // Fill out the spinners
                        ArrayList<DoseUnitChoice> units = new ArrayList<>(Arrays.asList(scheduleOptions
                                .getScheduleActions()
                                .getScheduleOptions().getDrug()
                                .getChildren().getUnit().getChoices()));

                        // Set the default unit
                        if (!units.isEmpty()) {
                            // The first unit matches the spinner's initial selection at position
                            // 0. An empty list leaves unitChoice null, so Add stays disabled.
                            unitChoice = units.get(0);
                            updateDoneButton();
                        }

                        SpinnerAdapter<DoseUnitChoice>
                                unitAdapter = new SpinnerAdapter<>(
                                CreateMedicationActivity.this,
                                R.layout.spinner_title_left,
                                units);
                        unitAdapter.setDropDownViewResource(R
                                .layout.spinner_item);
                        spUnits.setAdapter(unitAdapter);

                        // Replaces the listener set in onCreate. From here on, each selection also
                        // updates unitChoice.
                        spUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                unitChoice = (DoseUnitChoice) parent.getItemAtPosition(position);
                                updateDoneButton();
                                hideKeyboard(etDosage);
                                hideKeyboard(etName);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // All done
                        hideProgressBar();

                    }
                }, this));
    }


    /**
     * Collects and saves drug data from the view
     */
    private void collectDrugData() {
        drug.setName(etName.getText().toString());
        // Add is enabled only with non-empty digit text, so this gets digits. A very long number
        // parses to a large float or Infinity instead of throwing.
        drug.setDose(Float.parseFloat(etDosage.getText().toString()));
        // Use the unit choice value for the unit
        drug.setDoseUnit(unitChoice.getValue());
        // The formulation type is always "tab", whatever was entered.
        drug.setFormulationType("tab");
    }


    /**
     * Add is enabled only when both fields are non-empty and a unit is chosen. It is called from
     * the text watcher, both spinner listeners and the units response.
     */
    private void updateDoneButton() {
        boolean enabled =
                etName.getText() != null && !etName.getText().toString()
                        .isEmpty()
                        && etDosage.getText() != null &&
                        !etDosage.getText().toString()
                                .isEmpty()
                        && unitChoice != null;
        btnAdd.setEnabled(enabled);
    }


    @Override
    public void onClick(View v) {
        // Add returns the filled Drug under ARG_DRUG with RESULT_OK. Cancel returns
        // RESULT_CANCELED with no data.
        switch (v.getId()) {
            case com.dorlezo.transplantbuddy.R.id.btnAdd:
                // Fill the drug object with data
                collectDrugData();

                // Set the drug object as a parcelable in a bundle
                // and call it a day.
                Bundle results = new Bundle();
                results.putParcelable(ARG_DRUG, drug);
                Intent activityResult = new Intent();
                activityResult.putExtras(results);

                setResult(RESULT_OK, activityResult);
                finish();
                break;
            case com.dorlezo.transplantbuddy.R.id.btnCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Hides the progress bar when the units fetch fails. Add then stays disabled, because no unit
     * is set.
     */
    @Override
    protected void onError(String requestId, Exception exception) {
        super.onError(requestId, exception);

        // All done
        hideProgressBar();
    }

    private void hideProgressBar() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }


}
