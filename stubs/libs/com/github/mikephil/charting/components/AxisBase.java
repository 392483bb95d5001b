// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** An axis: its range, where its labels go and how they read. */
public abstract class AxisBase {

    private float axisMinimum;
    private float axisMaximum = 1f;
    private boolean drawGridLines = true;
    private float granularity = Float.MIN_VALUE;
    private int labelCount = 6;
    private IAxisValueFormatter valueFormatter;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the range to span the data, widened by spaceFraction of it on each side. */
    public void calculate(float dataMin, float dataMax, float spaceFraction) {
        float range = dataMax - dataMin;
        float space = range == 0f ? Math.max(Math.abs(dataMin) * spaceFraction, 1f) : range * spaceFraction;
        axisMinimum = dataMin - space;
        axisMaximum = dataMax + space;
    }

    /** Where value lies between the minimum (0) and the maximum (1). */
    public float fraction(float value) {
        return (value - axisMinimum) / (axisMaximum - axisMinimum);
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setLabelCount(int count) {
        labelCount = Math.max(count, 2);
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The values that get a label: at most labelCount, evenly spaced, granularity apart or more. */
    public List<Float> labelValues() {
        float step = Math.max((axisMaximum - axisMinimum) / (labelCount - 1), granularity);
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < labelCount && axisMinimum + i * step <= axisMaximum; i++) {
            values.add(axisMinimum + i * step);
        }
        return values;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this)
                : new DecimalFormat("0.##").format(value);
    }
}
