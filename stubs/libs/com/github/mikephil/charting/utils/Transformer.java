// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.AxisBase;

/** Maps values on the two axes to pixels in the view port. */
public class Transformer {

    private final ViewPortHandler viewPort;
    private final AxisBase xAxis;
    private final AxisBase yAxis;

    public Transformer(ViewPortHandler viewPort, AxisBase xAxis, AxisBase yAxis) {
        this.viewPort = viewPort;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    /** pts holds x, y pairs of values; each becomes its pixel position. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = viewPort.contentLeft() + (viewPort.contentRight() - viewPort.contentLeft()) * xAxis.fraction(pts[i]);
            pts[i + 1] = viewPort.contentBottom()
                    - (viewPort.contentBottom() - viewPort.contentTop()) * yAxis.fraction(pts[i + 1]);
        }
    }
}
