/*
 * An immutable span on the value axis with a colour int. CustomLineChart fills the span, clipped
 * to its axis, in that colour. Nothing checks that the minimum is not above the maximum.
 */
package com.dorlezo.transplantbuddy.my_data.graphs;

public class Range {

    private float minRange;
    private float maxRange;
    private int color;

    public Range(float minRange, float maxRange, int color) {
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.color = color;
    }

    public float getMinRange() {
        return minRange;
    }

    public float getMaxRange() {
        return maxRange;
    }

    public int getColor() {
        return color;
    }
}
