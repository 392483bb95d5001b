/*
 * Shows the pulse oximeter connection instructions, inflated from a fixed layout.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;

public class ConnectionFragment extends TrackableFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_pulse_ox_connection, container, false);
    }

    @Override
    public String toString() {
        return "PulseOxInstruction";
    }
}
