/*
 * Dialog fragment that builds a themed DatePickerDialog preset to an optional date argument or to
 * today, optionally limited to dates up to now. The hosting activity receives the chosen date as
 * the dialog's listener and can tell dialogs apart by the picker's tag, which is this fragment's
 * tag, such as one of the TAG_ constants.
 */
package com.dorlezo.transplantbuddy.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {
    /**
     * newInstance sets only this flag; the caller has to add ARG_DATE to the arguments itself.
     */
    public static final String ARG_DISABLE_FUTURE_DATES = "disableFutureDates";
    public static final String ARG_DATE = "date";

    public static final String TAG = "datePickerDialogFragment";

    public static final String TAG_REMINDER_START_DATE = "reminderStartDate";
    public static final String TAG_DATE_OF_BIRTH = "dateOfBirth";
    public static final String TAG_DATE_OF_DIALYSIS = "dateOfDialysis";
    public static final String TAG_DATE_OF_TRANSPLANT = "dateOfTransplant";
    public static final String TAG_DATE_OF_DIAGNOSIS = "dateOfDiagnosis";
    public static final String TAG_DATE_OF_TREATMENT = "dateOfTreatment";

    public static DatePickerDialogFragment newInstance() {
        return newInstance(false);
    }

    public static DatePickerDialogFragment newInstance(final boolean disableFutureDates) {
        final Bundle args = new Bundle();
        args.putBoolean(ARG_DISABLE_FUTURE_DATES, disableFutureDates);
        final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        boolean disableFutureDates = false;
        Bundle args = getArguments();
        if(args != null) {
            try {
                disableFutureDates = args.getBoolean(ARG_DISABLE_FUTURE_DATES, false);
                // Without a date argument the current time string is parsed instead. On
                // ParseException the calendar stays at now, and the future-date flag already read
                // stays in effect.
                final String stringDate = args.getString(ARG_DATE, Utils.getFormattedCurrentTime());
                final Date date = ApiConstants.DATE_FORMATTER.parse(stringDate);
                c.setTime(date);
            } catch (ParseException e) {
                // use the current date by default
                e.printStackTrace();
            }
        }
        final int currentYear = c.get(Calendar.YEAR);
        // Calendar months are zero-based (January is 0), which is what DatePickerDialog expects.
        final int currentMonth = c.get(Calendar.MONTH);
        final int currentDay = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog dialog = new DatePickerDialog(new ContextThemeWrapper(getActivity(), R.style.date_picker_theme),
                (DatePickerDialog.OnDateSetListener) getActivity(), currentYear, currentMonth, currentDay);
        dialog.getDatePicker().setTag(getTag());

        if(disableFutureDates){
            // The limit is the moment the dialog is built, so dates after it cannot be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        return dialog;
    }
}
