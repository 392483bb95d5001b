/*
 * Lets the user pick a report period, either one of four fixed ranges or a custom range from a
 * date picker, and returns it as a result. The ReportPeriod comes from saved state, then from the
 * launch extra, then from a new default. Each radio tap changes its type at once. The custom
 * option is updated only after the picker calls onPeriodSelected. Done sends the edited period
 * back under ARG_PERIOD; Cancel sends RESULT_CANCELED with no data.
 */
package com.dorlezo.transplantbuddy.my_data.data_report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentManager;

import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.utils.period_picker.OnPeriodSelectedListener;
import com.dorlezo.transplantbuddy.utils.period_picker.PeriodPickerDialogFragment;

import java.util.Calendar;

public class PeriodSelectionActivity extends BaseActivity implements View.OnClickListener, OnPeriodSelectedListener {

    /**
     * The caller uses this same key both to pass the period in and to read it back from the
     * result.
     */
    public static final String ARG_PERIOD = "report_period";

    public static final String STATE_PERIOD = "report_period";

    /**
     * Edited in place by radio taps and the picker; only Done sends it back.
     */
    private ReportPeriod reportPeriod;

    private PeriodPickerDialogFragment periodPickerDialogFragment;

    public PeriodSelectionActivity() {
    }

    /**
     * An unparcelled period is given this activity as its context; a new one gets it through its
     * constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_selection);
        // Saved state is checked first, so the launch extra is only used when there is no saved
        // state to restore.
        if (savedInstanceState != null && savedInstanceState.getParcelable(STATE_PERIOD) != null) {
            // Checked for null before this call, so setContext is only called on a restored
            // object.
            reportPeriod = savedInstanceState.getParcelable(STATE_PERIOD);
            reportPeriod.setContext(this);
        } else if (getIntent().getParcelableExtra(ARG_PERIOD) != null) {
            reportPeriod = getIntent().getParcelableExtra(ARG_PERIOD);
            reportPeriod.setContext(this);
        } else {
            reportPeriod = new ReportPeriod(this);
        }
        setSelection();
        findViewById(com.dorlezo.transplantbuddy.R.id.btnCancel).setOnClickListener(this);
        findViewById(com.dorlezo.transplantbuddy.R.id.btnDone).setOnClickListener(this);
        findViewById(R.id.rbLastWeek).setOnClickListener(this);
        findViewById(R.id.rbLastMonth).setOnClickListener(this);
        findViewById(R.id.rbLastThreeMonths).setOnClickListener(this);
        findViewById(R.id.rbLastYear).setOnClickListener(this);
        findViewById(R.id.rbCustomPeriod).setOnClickListener(this);
    }

    /**
     * Keeps edits made in this session, so they are not lost when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PERIOD, reportPeriod);
    }

    /**
     * Fixed-range radios change the type immediately, without a confirm step; Cancel discards
     * those edits because the period is only returned on Done.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.dorlezo.transplantbuddy.R.id.btnCancel:
                // The caller only reads the result on RESULT_OK, so the previous period stays in
                // place there.
                setResult(RESULT_CANCELED);
                finish();
                break;
            // Returns the edited object under the same key that the caller reads in
            // onActivityResult.
            case com.dorlezo.transplantbuddy.R.id.btnDone:
                Intent intent = new Intent();
                intent.putExtra(ARG_PERIOD, reportPeriod);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Changing to a fixed range keeps whatever custom dates the picker set before; only
            // the type changes here.
            case R.id.rbLastWeek:
                reportPeriod.setType(ReportPeriodType.LAST_WEEK);
                break;
            case R.id.rbLastMonth:
                reportPeriod.setType(ReportPeriodType.LAST_MONTH);
                break;
            case R.id.rbLastThreeMonths:
                reportPeriod.setType(ReportPeriodType.LAST_THREE_MONTHS);
                break;
            case R.id.rbLastYear:
                reportPeriod.setType(ReportPeriodType.LAST_YEAR);
                break;
            case R.id.rbCustomPeriod:
                // Tapping custom opens the picker and keeps the current type checked. The period
                // changes when onPeriodSelected is called back.
                showCustomPeriodPicker();
                setSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio button that matches the current type; for CUSTOM it also sets the button's
     * label to the period description.
     */
    private void setSelection() {
        switch (reportPeriod.getType()) {
            case LAST_WEEK:
                ((RadioButton) findViewById(R.id.rbLastWeek)).setChecked(true);
                break;
            case LAST_MONTH:
                ((RadioButton) findViewById(R.id.rbLastMonth)).setChecked(true);
                break;
            case LAST_THREE_MONTHS:
                ((RadioButton) findViewById(R.id.rbLastThreeMonths)).setChecked(true);
                break;
            case LAST_YEAR:
                ((RadioButton) findViewById(R.id.rbLastYear)).setChecked(true);
                break;
            // The custom button shows the selected dates, so it needs a label update that the
            // fixed ranges do not.
            case CUSTOM:
                ((RadioButton) findViewById(R.id.rbCustomPeriod)).setChecked(true);
                ((RadioButton) findViewById(R.id.rbCustomPeriod)).setText(reportPeriod.getDescription());
                break;
        }
    }

    /**
     * Opens the date-range picker, starting from the current custom dates if there are any.
     */
    private void showCustomPeriodPicker() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If the period is not custom yet, both ends start at the start of today.
        boolean hasCustomPeriod = reportPeriod.getType() == ReportPeriodType.CUSTOM;
        periodPickerDialogFragment = PeriodPickerDialogFragment.newInstance(
                hasCustomPeriod ? reportPeriod.getFromDate() : Utils.startOfDay(Calendar.getInstance()),
                hasCustomPeriod ? reportPeriod.getToDate() : Utils.startOfDay(Calendar.getInstance())
        );
        periodPickerDialogFragment.show(fragmentManager, null);
    }

    /**
     * Called back when the picker confirms a range; it sets the period to CUSTOM and updates the
     * radio label.
     */
    @Override
    public void onPeriodSelected(Calendar fromDate, Calendar toDate) {
        reportPeriod.setCustom(fromDate, toDate);
        ((RadioButton) findViewById(R.id.rbCustomPeriod)).setChecked(true);
        ((RadioButton) findViewById(R.id.rbCustomPeriod)).setText(reportPeriod.getDescription());
    }
}
