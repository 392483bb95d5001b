// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.utils;

/** The rectangle, in pixels of the chart view, that the lines are drawn in. */
public class ViewPortHandler {

    private float left;
    private float top;
    private float right;
    private float bottom;

    public void setContentRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float contentLeft() {
        return left;
    }

    public float contentTop() {
        return top;
    }

    public float contentRight() {
        return right;
    }

    public float contentBottom() {
        return bottom;
    }
}
