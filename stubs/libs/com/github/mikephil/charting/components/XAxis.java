// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels are drawn under the lines, turned by the rotation angle. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private float labelRotationAngle;

    /** BOTTOM, the only position, is where the labels are drawn. */
    public void setPosition(XAxisPosition position) {
    }

    /** In degrees, clockwise; a negative angle turns the labels up towards their tick. */
    public void setLabelRotationAngle(float degrees) {
        labelRotationAngle = degrees;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
