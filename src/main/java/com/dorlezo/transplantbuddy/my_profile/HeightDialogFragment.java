/*
 * Shows a height dialog with a feet picker (3–7) and an inches picker (0–11), preset from float
 * arguments stored under "ft" and "in". When there are no such arguments, the pickers start at 5
 * and 6. Pressing OK passes the two picked ints to the hosting activity, which must implement
 * OnHeightEnteredListener; Cancel does nothing. The picker fields are set in onCreateDialog and
 * cleared in onDestroyView, so they are only usable while the dialog view exists.
 */
package com.dorlezo.transplantbuddy.my_profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.BaseDialogFragment;
import com.dorlezo.transplantbuddy.R;

public class HeightDialogFragment extends BaseDialogFragment {
    public static final String TAG = "height";
    public static final String ARG_FEET = "ft";
    public static final String ARG_INCHES = "in";

    NumberPicker npFeet;
    NumberPicker npInches;

    /**
     * Use this to make instance
     *
     * @return A new instance of fragment HeightDialogFragment.
     */
    public static HeightDialogFragment newInstance() {
        return new HeightDialogFragment();
    }

    public HeightDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_height, null);
        npFeet = (NumberPicker) view.findViewById(R.id.npFeet);
        npInches = (NumberPicker) view.findViewById(R.id.npInches);
        npFeet.setMinValue(3);
        npFeet.setMaxValue(7);
        // Wrapping is off, so scrolling stops at the ends instead of jumping from 7 back to 3 or
        // from 11 back to 0.
        npFeet.setWrapSelectorWheel(false);
        npInches.setMinValue(0);
        npInches.setMaxValue(11);
        npInches.setWrapSelectorWheel(false);
        final Bundle args = this.getArguments();
        // The stored value is a float truncated by the cast, so 5.9 selects 5. Because wrapping is
        // off, NumberPicker clamps an out-of-range value to the nearest bound.
        float f = args.getFloat(ARG_FEET, 5);
        npFeet.setValue((int) f);
        f = args.getFloat(ARG_INCHES, 6);
        npInches.setValue((int) f);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.height)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        populatePatientMeasurements();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the picker references so the fragment does not keep the destroyed dialog view
        // alive.
        this.npInches = null;
        this.npFeet = null;
    }

    private void populatePatientMeasurements() {
        // Skips the callback if the fragment is no longer attached, since getActivity would then
        // give no host to report to.
        if (isAdded()) {
            // The cast throws ClassCastException if the host activity does not implement
            // OnHeightEnteredListener.
            OnHeightEnteredListener listener = (OnHeightEnteredListener) getActivity();
            listener.onHeightEntered(npFeet.getValue(), npInches.getValue());
        }
    }

    /**
     * Callback for the hosting activity, which receives the whole feet and inches chosen when OK
     * is pressed.
     */
    public interface OnHeightEnteredListener {
        void onHeightEntered(int ft, int in);
    }
}
