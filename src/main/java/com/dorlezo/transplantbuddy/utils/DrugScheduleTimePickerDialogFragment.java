/*
 * Shows a dialog where the user picks a time of day and a dose amount for a drug schedule, then
 * reports both to the host activity. newInstance stores the optional schedule and the drug in the
 * arguments. onCreateDialog reads them back, presets the picker from the schedule and selects the
 * matching amount. When OK is pressed, onClick reads the same arguments and the two views and
 * calls ScheduleTimeSetListener on the activity. The views are kept in fields between
 * onCreateDialog and onClick, and are dropped in onDestroyView.
 */
package com.dorlezo.transplantbuddy.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableDialogFragment;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.choices.DrugAmount;

import java.text.ParseException;
import java.util.Date;

/**
 * Dialog Fragment with DrugSchedule time picker and spinner with amount to pass.
 */
public class DrugScheduleTimePickerDialogFragment extends TrackableDialogFragment implements
        DialogInterface.OnClickListener {

    public static final String TAG = "timePickerDialogFragment";

    public static final String ARG_DRUG = "drug";
    public static final String ARG_SCHEDULE = "schedule";
    private Spinner spAmount;
    private TimePicker timePicker;

    public interface ScheduleTimeSetListener {

        /**
         * picker is passed back along with its own values; drugSchedule is whatever was given to
         * newInstance, so it is null when the dialog was opened without a schedule.
         */
        public void onScheduleTimeSet(TimePicker picker,
                                      DrugSchedule drugSchedule,
                                      int hourOfDay,
                                      int minute,
                                      float amount);
    }

    @NonNull
    public static DrugScheduleTimePickerDialogFragment newInstance(@Nullable final DrugSchedule drugSchedule,
                                                                   @NonNull final Drug drug) {
        final DrugScheduleTimePickerDialogFragment dialogFragment = new DrugScheduleTimePickerDialogFragment();
        // Capacity 2 matches the two entries stored below; a null schedule is stored as is and
        // read back as null in onCreateDialog and onClick.
        final Bundle args = new Bundle(2);
        args.putParcelable(ARG_SCHEDULE, drugSchedule);
        args.putParcelable(ARG_DRUG, drug);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @NonNull
    private DrugAmount[] createAmountChoices(@NonNull final Drug drug) {
        // Thirty choices: index 0 holds 0.5 and index i holds i for 1 to 29, so the spinner offers
        // 0.5, 1, 2 ... 29.
        final DrugAmount[] amountChoices = new DrugAmount[30];
        amountChoices[0] = new DrugAmount(0.5f, drug);
        for (int i = 1; i < amountChoices.length; i++) {
            amountChoices[i] = new DrugAmount(i, drug);
        }
        return amountChoices;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final FragmentActivity dialogContext = getActivity();

        final Bundle args = getArguments();
        final DrugSchedule drugSchedule = args.getParcelable(ARG_SCHEDULE);
        final Drug drug = args.getParcelable(ARG_DRUG);

        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        LayoutInflater inflater = LayoutInflater.from(dialogContext);
        View dialogView = inflater.inflate(R.layout.schedule_time_picker_dialog, null);

        timePicker = dialogView.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateTimeFormatterHelper.is24TimeFormat());

        //set current time based on schedule.
        try {
            // Without a schedule time only the minute is reset to 0 and the picker keeps its own
            // hour; e.g. a new schedule opened at 14:37 starts at 14:00.
            if (drugSchedule == null || drugSchedule.getTime() == null) {
                timePicker.setCurrentMinute(0);
            } else {
                final Date scheduleDate = drugSchedule.getTimeParsed();
                timePicker.setCurrentHour(scheduleDate.getHours());
                timePicker.setCurrentMinute(scheduleDate.getMinutes());
            }
        } catch (ParseException e) {
           // A schedule time that cannot be parsed is rethrown unchecked, so creating the dialog
           // fails instead of showing a wrong time.
           throw new RuntimeException(e);
        }

        spAmount = (Spinner) dialogView.findViewById(R.id.spAmount);
        final DrugAmount[] amountChoices = createAmountChoices(drug);
        ArrayAdapter<DrugAmount> adapter = new ArrayAdapter<DrugAmount>(dialogContext,
                android.R.layout.simple_spinner_item,
                amountChoices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAmount.setAdapter(adapter);

        final float amount;
        if (drugSchedule == null) {
            // A new schedule defaults to amount 1, which is index 1 in the choices.
            amount = 1;
        } else {
            amount = drugSchedule.getAmount();
        }
        // getPosition finds the choice through equals(), so the preset relies on how DrugAmount
        // compares a fresh instance with the same value and drug; e.g. amount 0.5 maps to position
        // 0 and amount 3 to position 3.
        final int position = adapter.getPosition(new DrugAmount(amount, drug));
        spAmount.setSelection(position);

        trackScreenOpen(dialogContext);
        return builder.setView(dialogView)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    /**
     * Casts the application to TransplantApplication, so this works only when that is the app's
     * Application class.
     */
    private void trackScreenOpen(final Activity dialogContext) {
        ((TransplantApplication) dialogContext.getApplication()).getUserTracker().screenVisited(toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views built in onCreateDialog so the fragment holds none once they are
        // destroyed; onClick reads these fields and expects the dialog's views to still exist.
        timePicker = null;
        spAmount = null;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The host activity must implement ScheduleTimeSetListener or this cast throws
                // ClassCastException.
                final ScheduleTimeSetListener activity = (ScheduleTimeSetListener) getActivity();
                final Bundle args = getArguments();
                final DrugSchedule drugSchedule = args.getParcelable(ARG_SCHEDULE);
                // The selected item is one of the DrugAmount choices built above; e.g. the first
                // entry yields 0.5f.
                final DrugAmount drugAmount = (DrugAmount) spAmount.getSelectedItem();
                final Integer hour = timePicker.getCurrentHour();
                final Integer minute = timePicker.getCurrentMinute();
                activity.onScheduleTimeSet(timePicker, drugSchedule, hour, minute,
                        drugAmount.getValue().floatValue());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                //cancel dialog
                break;
        }
    }

    /**
     * This string is the screen name sent by trackScreenOpen, so changing it changes what is
     * tracked.
     */
    @Override
    public String toString() {
        return "TimeAndDose";
    }
}
