/*
 * Shows a dialog with a 0 to 20 number picker for oxygen litres. On OK, it hands the chosen value
 * to the target fragment through OnLitresEnteredListener. Cancel just closes the dialog.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.BaseDialogFragment;
import com.dorlezo.transplantbuddy.R;

public class LitresDialogFragment extends BaseDialogFragment {

    /**
     * SummaryFragment uses this as the fragment tag when showing the dialog.
     */
    public static final String TAG = "npLitres";

    NumberPicker npLitres;

    public static LitresDialogFragment newInstance() {
        return new LitresDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_litres, null);
        npLitres = (NumberPicker) view.findViewById(R.id.npLitres);
        // With wrapping off, the wheel stops at 0 and 20 instead of cycling from 20 back to 0.
        npLitres.setMaxValue(20);
        npLitres.setMinValue(0);
        npLitres.setWrapSelectorWheel(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.litres)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        populateLitres();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the picker reference once the view is gone, so the fragment does not keep the
        // destroyed view alive.
        npLitres = null;
    }

    private void populateLitres() {
        // Check if the fragment is still added to an activity
        if (isAdded()) {
            int litres = npLitres.getValue();
            // Precondition: setTargetFragment must have been called with a fragment that
            // implements OnLitresEnteredListener. Otherwise the cast or the call fails.
            OnLitresEnteredListener targetFragment = (OnLitresEnteredListener) getTargetFragment();
            targetFragment.onLitresEntered(litres);
        }
    }

    public interface OnLitresEnteredListener {
        void onLitresEntered(int litres);
    }
}
