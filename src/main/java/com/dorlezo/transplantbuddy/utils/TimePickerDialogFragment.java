/*
 * Builds a framework time picker dialog whose result goes to the host activity. Its starting time
 * is now, or the time in the ARG_TIME argument when that is present. With ARG_DISABLE_FUTURE_TIMES
 * set, CustomTimePickerDialog is used instead of the plain TimePickerDialog. Both get the same
 * theme, time and 12/24-hour mode.
 */
package com.dorlezo.transplantbuddy.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorlezo.transplantbuddy.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

// Uses a Calendar to set the initial time value of the TimePickerDialog
public class TimePickerDialogFragment extends DialogFragment {

    public static final String TAG = "timePickerDialogFragment";

	public static final String ARG_DISABLE_FUTURE_TIMES = "disableFutureTimes";
	/**
	 * newInstance never sets this key, so callers that want a preset time add it to the arguments
	 * themselves.
	 */
	public static final String ARG_TIME = "time";
	
	public static TimePickerDialogFragment newInstance() {
		return newInstance(false);
	}

	public static TimePickerDialogFragment newInstance(final boolean disableFutureTimes) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_DISABLE_FUTURE_TIMES, disableFutureTimes);
		TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}
	
    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
    	
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        
        boolean disableFutureTimes = false;
        
        //if time is in arguments, pass it to dialog
        Bundle args = getArguments();
        if (args != null) {
        	try {
	        	disableFutureTimes = args.getBoolean(ARG_DISABLE_FUTURE_TIMES, false);
	        	String time = args.getString(ARG_TIME);
	        	if (time != null) {
	        		// The string must be in the format that matches the current 12/24-hour
	        		// setting; only hour and minute are read from the calendar afterwards.
	        		if (DateTimeFormatterHelper.is24TimeFormat()) {
	        			calendar.setTime(Utils.SIMPLE_TIME_FORMAT.parse(time));
	        		} else {
	        			calendar.setTime(Utils.SIMPLE_TIME_FORMAT_AM_PM.parse(time));
	        		}
	        	}
        	} catch (ParseException ex) {
        		// An unparsable time is only logged, leaving the calendar at the current time.
        		ex.printStackTrace();
        	}
		}
        Dialog dialog;
        if (disableFutureTimes) {
        	dialog = new CustomTimePickerDialog(getActivity(),
            	R.style.CustomTimePickerDialogTheme,
                (TimePickerDialog.OnTimeSetListener) getActivity(),
                calendar.get(Calendar.HOUR_OF_DAY), 
                calendar.get(Calendar.MINUTE), 
                DateTimeFormatterHelper.is24TimeFormat());
        } else {
        	dialog = new TimePickerDialog(getActivity(),
                	R.style.CustomTimePickerDialogTheme,
                    (TimePickerDialog.OnTimeSetListener) getActivity(),
                    calendar.get(Calendar.HOUR_OF_DAY), 
                    calendar.get(Calendar.MINUTE), 
                    DateTimeFormatterHelper.is24TimeFormat());
        }
        return dialog;
    }
}
