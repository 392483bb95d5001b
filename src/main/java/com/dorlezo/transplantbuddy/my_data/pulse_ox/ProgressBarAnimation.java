/*
 * Animates a ProgressBar from one value to another, setting its progress on each frame. It keeps
 * the last value it set so callers can read where the bar stopped.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {

    private ProgressBar progressBar;
    private float from;
    private float to;

    private int currentValue;

    public ProgressBarAnimation(ProgressBar pProgressBar, float pFrom, float pTo) {
        progressBar = pProgressBar;
        from = pFrom;
        to = pTo;

        // Raises the bar's maximum when needed so that the end value can be reached.
        if (pTo > pProgressBar.getMax()) {
            pProgressBar.setMax((int) pTo);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear in interpolatedTime. For example, from 2000 to 10000 at 0.5 gives 6000. The int
        // cast then truncates any fraction.
        float value = from + (to - from) * interpolatedTime;
        currentValue = (int) value;
        progressBar.setProgress(currentValue);
    }

    public int getCurrentValue() {
        return currentValue;
    }
}
