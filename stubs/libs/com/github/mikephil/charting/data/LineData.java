// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Arrays;
import java.util.List;

/** The lines of a chart and whether their values are written next to the points. */
public class LineData {

    private final List<ILineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(ILineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets.clone());
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public float getXMin() {
        return bound(false, false);
    }

    public float getXMax() {
        return bound(false, true);
    }

    public float getYMin() {
        return bound(true, false);
    }

    public float getYMax() {
        return bound(true, true);
    }

    /** NaN when there are no entries. */
    private float bound(boolean y, boolean max) {
        float bound = Float.NaN;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = y ? set.getEntryForIndex(i).getY() : set.getEntryForIndex(i).getX();
                if (Float.isNaN(bound) || (max ? v > bound : v < bound)) {
                    bound = v;
                }
            }
        }
        return bound;
    }
}
