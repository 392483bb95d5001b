package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;

public class MeasurementFragment extends TrackableFragment {

    // Total measurement time in milliseconds, also used as the progress maximum
    private final int progressTotal = 10000;
    private static final String STATE_CURRENT_PROGRESS = "fragment";

    private ProgressBar bpMeasurement;

    private int currentProgress = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pulse_ox_measurement, container, false);
        bpMeasurement = (ProgressBar) view.findViewById(R.id.pbPulseOxMeasurement);

        // Check if fragment was resumed
        if (savedInstanceState != null) {
            // Restores the saved progress so a recreated fragment carries on instead of starting
            // again from zero.
            currentProgress = savedInstanceState.getInt(STATE_CURRENT_PROGRESS);
        }

        startProgressBar();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the animation started in onCreateView is still attached to the bar, the last value it
        // set is what gets saved. Once it has finished and been cleared, the full progress is saved.
        ProgressBarAnimation animation = (ProgressBarAnimation) bpMeasurement.getAnimation();
        currentProgress = animation != null ? animation.getCurrentValue() : progressTotal;
        outState.putInt(STATE_CURRENT_PROGRESS, currentProgress);
    }

    private void startProgressBar() {
        ProgressBarAnimation anim = new ProgressBarAnimation(bpMeasurement, currentProgress, progressTotal);
        // The duration is the time left, so the speed stays at one progress unit per millisecond.
        // For example, resuming at 4000 runs for 6000 ms, from 4000 to 10000.
        anim.setDuration(progressTotal - currentProgress);
        bpMeasurement.startAnimation(anim);
    }

    @Override
    public String toString() {
        return "PulseOxTest";
    }
}
