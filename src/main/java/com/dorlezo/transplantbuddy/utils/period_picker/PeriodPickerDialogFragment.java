/*
 * A dialog for choosing a from/to date range, using a two-tab strip and one DatePicker that both
 * tabs share. The selected tab decides which field a picker change writes to, and selecting a tab
 * moves the picker to that tab's stored date. Dates come in as epoch millis: from the arguments on
 * first creation and from the saved state on recreation, where a missing or zero value means
 * unset. Done runs a chain of checks and, once both dates are set and in order, hands them to the
 * hosting PeriodSelectionActivity and dismisses; Cancel dismisses without returning anything.
 */
package com.dorlezo.transplantbuddy.utils.period_picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.my_data.data_report.PeriodSelectionActivity;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;

import java.util.Calendar;

/**
 * Fragment that lets you select an interval (period) between two dates
 */
public class PeriodPickerDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Factory method for creating an instance if the fragment
     *
     * @param fromDate from date
     * @param toDate   to date
     * @return instance of this fragment
     */
    public static PeriodPickerDialogFragment newInstance(Calendar fromDate, Calendar toDate) {
        PeriodPickerDialogFragment f = new PeriodPickerDialogFragment();

        Bundle args = new Bundle();
        // Null dates are left out of the bundle; onViewCreated reads a missing key as 0 and treats
        // it as unset.
        if (fromDate != null) {
            args.putLong(ARG_FROM_DATE, fromDate.getTimeInMillis());
        }
        if (toDate != null) {
            args.putLong(ARG_TO_DATE, toDate.getTimeInMillis());
        }

        f.setArguments(args);

        return f;
    }

    /**
     * Argument and state keys use the same strings but live in separate bundles (getArguments
     * versus savedInstanceState), so they do not collide.
     */
    public static final String ARG_FROM_DATE = "from";
    public static final String ARG_TO_DATE = "to";

    public static final String STATE_FROM_DATE = "from";
    public static final String STATE_TO_DATE = "to";

    /**
     * Tab indexes used with getTabAt and compared with getSelectedTabPosition; position 0 edits
     * the from date and any other position edits the to date.
     */
    public static final int POSITION_FROM_DATE = 0;
    public static final int POSITION_TO_DATE = 1;

    private TabLayout tabLayout;
    private DatePicker datePicker;

    /**
     * The period bounds, null until chosen. Each keeps the time of day at which it was set, which
     * the ordering check ignores.
     */
    private Calendar fromDate;
    private Calendar toDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title so that only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_period_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back and outside taps do not close the dialog. It closes only through Cancel, a valid
        // Done, or Yes on the missing to-date prompt.
        setCancelable(false);

        // load UI
        view.findViewById(com.dorlezo.transplantbuddy.R.id.btnDone)
                .setOnClickListener(this);

        view.findViewById(com.dorlezo.transplantbuddy.R.id.btnCancel)
                .setOnClickListener(this);

        tabLayout = view.findViewById(R.id.tlTabs);
        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // This runs after the selection has changed. If the stored day differs
                        // from the one shown, moving the picker here also goes through
                        // onDateChanged, which writes that same day back into the newly selected
                        // tab's field. A tab with no date yet leaves the picker on whatever day it
                        // was showing.
                        switch (tab.getPosition()) {
                            case POSITION_FROM_DATE:
                                if (fromDate != null) {
                                    updateDatePicker(fromDate);
                                }
                                break;
                            case POSITION_TO_DATE:
                                if (toDate != null) {
                                    updateDatePicker(toDate);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

        // load date picker with the date of today in local time
        Calendar c = Calendar.getInstance();

        // read and set date picker
        datePicker = view.findViewById(R.id.datePicker);
        // The picker starts on today. Its listener is attached here so that every later change,
        // whether made by the user or by updateDate, is routed to updateTagItem.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set replaces only the year, month and day, so the new Calendar keeps the current
                // hour, minute and second.
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                updateTagItem(c);
            }
        });
        // Days after today cannot be picked.
        datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());

        // Arguments seed the dates only on first creation. After recreation the saved state wins,
        // so the user's edits are not reset to the passed-in dates.
        if (savedInstanceState == null && getArguments() != null) {
            Bundle args = getArguments();
            // read passed in parameters and update UI
            long from = args.getLong(ARG_FROM_DATE);
            // 0 means the key was absent (the getLong default), so a date at exactly epoch
            // millisecond 0 would also read as unset.
            if (from != 0L) {
                fromDate = Calendar.getInstance();
                fromDate.setTimeInMillis(from);
                updateFromTabTitle();
            }

            long to = args.getLong(ARG_TO_DATE);
            if (to != 0L) {
                toDate = Calendar.getInstance();
                toDate.setTimeInMillis(to);
                updateToTabTitle();
            }
        } else {
            // read state if available
            if (savedInstanceState != null) {
                long from = savedInstanceState.getLong(STATE_FROM_DATE);
                if (from != 0L) {
                    fromDate = Calendar.getInstance();
                    fromDate.setTimeInMillis(from);
                    updateFromTabTitle();
                }

                long to = savedInstanceState.getLong(STATE_TO_DATE);
                if (to != 0L) {
                    toDate = Calendar.getInstance();
                    toDate.setTimeInMillis(to);
                    updateToTabTitle();
                }
            }
        }

        // Runs after both fields are restored, so the picker shows the from date rather than today
        // when one exists.
        selectInitialDate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null dates are written; on restore an absent key reads as 0 and that date stays
        // null.
        super.onSaveInstanceState(outState);

        // update state
        if (fromDate != null) {
            outState.putLong(STATE_FROM_DATE, fromDate.getTimeInMillis());
        }
        if (toDate != null) {
            outState.putLong(STATE_TO_DATE, toDate.getTimeInMillis());
        }
    }

    private void updateTagItem(Calendar date) {
        // Example: with the to tab selected and the user picking day 12, toDate becomes that day
        // and the to tab's title is refreshed, while the from date is untouched.
        if (fromDateTabSelected()) {
            fromDate = date;
            updateFromTabTitle();
        } else {
            toDate = date;
            updateToTabTitle();
        }
    }

    private void updateFromTabTitle() {
        if (fromDate != null) {
            // Builds a two-line tab label, with the from label on top and the short formatted date
            // below; with no date, the label alone is shown.
            String dateString = String.format("%s\n%s", getString(R.string.from),
                    DateTimeFormatterHelper.getFormattedShortDateString(fromDate.getTime()));
            tabLayout.getTabAt(POSITION_FROM_DATE).setText(dateString);
        } else {
            tabLayout.getTabAt(POSITION_FROM_DATE).setText(getString(R.string.from));
        }
    }

    private void updateToTabTitle() {
        if (toDate != null) {
            String dateString = String.format("%s\n%s", getString(R.string.to),
                    DateTimeFormatterHelper.getFormattedShortDateString(toDate.getTime()));
            tabLayout.getTabAt(POSITION_TO_DATE).setText(dateString);
        } else {
            tabLayout.getTabAt(POSITION_TO_DATE).setText(getString(R.string.to));
        }
    }

    private void updateDatePicker(Calendar date) {
        // Calendar.MONTH is zero-based, matching DatePicker's month argument, so it is passed
        // without adjustment.
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.dorlezo.transplantbuddy.R.id.btnCancel) {
            // just exit
            dismiss();
        } else if (id == com.dorlezo.transplantbuddy.R.id.btnDone) {
            // pass data back and exit
            handleDoneButton();
        }
    }

    private void handleDoneButton() {
        // The checks run in this order so that each later branch can rely on the earlier ones; by
        // the time the ordering check runs, both dates are known to be non-null.
        if (bothDatesNotSelected()) {
            showInformationDialog(R.string.period_empty_dates);
        } else if (fromDateNotSelected()) {
            showInformationDialog(R.string.period_empty_from_date);
        } else if (toDateNotSelected()) {
            // From is set and to is missing. On the from tab this moves to the to tab so the user
            // can pick an end date; on the to tab it asks whether the period should end today.
            if (fromDateTabSelected()) {
                // this means we are in the middle of selection so change selection to To date
                tabLayout.getTabAt(POSITION_TO_DATE).select();
            } else {
                // At this moment fromDate should be selected and toDate not selected which means we should create a selection for the day from date is selected
                // Show dialog
                showNoToDateSelected();
            }
        } else if (toDateBeforeFromDate()) {
            // OK only closes the message; the picker dialog stays open so the dates can be
            // corrected.
            showInformationDialog(R.string.period_from_after_to_date);
        } else {
            passDatesAndDismiss();
        }
    }

    private boolean fromDateTabSelected() {
        return tabLayout.getSelectedTabPosition() == POSITION_FROM_DATE;
    }

    private boolean toDateNotSelected() {
        return fromDate != null && toDate == null;
    }

    private boolean toDateBeforeFromDate() {
        // Compares by year, then by day of year, ignoring time of day. Example: from day 50 and to
        // day 40 of the same year gives true; from in year Y+1 and to in year Y gives true
        // whatever the days; the same day gives false, so a one-day period passes.
        return (fromDate.get(Calendar.YEAR) >= toDate.get(Calendar.YEAR) &&
                (fromDate.get(Calendar.YEAR) != toDate.get(Calendar.YEAR) || fromDate.get(Calendar.DAY_OF_YEAR) > toDate.get(Calendar.DAY_OF_YEAR)));
    }

    private boolean fromDateNotSelected() {
        return fromDate == null && toDate != null;
    }

    private boolean bothDatesNotSelected() {
        return fromDate == null && toDate == null;
    }

    private void showInformationDialog(int textId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(textId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showNoToDateSelected() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.period_empty_to_date)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // fake today selection
                        toDate = Calendar.getInstance();
                        passDatesAndDismiss();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void passDatesAndDismiss() {
        ((PeriodSelectionActivity) getActivity()).onPeriodSelected(fromDate, toDate);
        dismiss();
    }

    private void selectInitialDate() {
        // Without a from date, the picker stays on the today set by init.
        if (fromDate != null) {
            datePicker.updateDate(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
        }
    }
}
