/*
 * A LineChart that paints coloured horizontal bands on the left axis behind the plotted data, and
 * sets label rotation, bottom offset and no-data text at init. setRanges supplies the bands.
 * onDraw clips each band to the current left-axis bounds, converts it to pixels, fills it across
 * the content width, and then lets the base chart draw on top.
 */
package com.dorlezo.transplantbuddy.my_data.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.utils.Utils;
import com.dorlezo.transplantbuddy.R;

import java.util.ArrayList;

public class CustomLineChart extends LineChart {

    private Context context;
    private ArrayList<Range> ranges;
    protected Paint yAxisSafeZonePaint;

    public CustomLineChart(Context context) {
        super(context);
        this.context = context;
    }

    public CustomLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void init() {
        super.init();
        yAxisSafeZonePaint = new Paint();
        yAxisSafeZonePaint.setStyle(Paint.Style.FILL);
        mXAxis.setLabelRotationAngle(-25f);
        float offset = Utils.convertPixelsToDp(5);
        setExtraBottomOffset(offset);
        setUpNoDataLabel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //y axis safe zone
        if (ranges == null) {
            super.onDraw(canvas);
            return;
        }
        // Holds left x, top y, right x, bottom y, matching drawRect's argument order. The y slots
        // are filled in value units first.
        float[] ySafeZoneLine = new float[4];
        for (Range range: ranges) {
            // Bands that do not overlap the axis are skipped. For example, with an axis of 0 to
            // 200, a range of 130 to 140 is drawn in full, and a range of 180 to 250 is clipped to
            // 180 to 200.
            if (mAxisLeft.getAxisMinimum() <= range.getMaxRange() &&
                    mAxisLeft.getAxisMaximum() >= range.getMinRange()) {

                if (mAxisLeft.getAxisMinimum() > range.getMinRange())
                    ySafeZoneLine[3] = mAxisLeft.getAxisMinimum();
                else
                    ySafeZoneLine[3] = range.getMinRange();
                if (mAxisLeft.getAxisMaximum() < range.getMaxRange())
                    ySafeZoneLine[1] = mAxisLeft.getAxisMaximum();
                else
                    ySafeZoneLine[1] = range.getMaxRange();
                // Converts the (x, y) pairs to pixels in place. Larger values get smaller pixel y,
                // which is why the maximum goes in the top slot.
                mLeftAxisTransformer.pointValuesToPixel(ySafeZoneLine);

                ySafeZoneLine[0] = mViewPortHandler.contentLeft();
                ySafeZoneLine[2] = mViewPortHandler.contentRight();
                yAxisSafeZonePaint.setColor(range.getColor());
                canvas.drawRect(ySafeZoneLine[0], ySafeZoneLine[1], ySafeZoneLine[2], ySafeZoneLine[3], yAxisSafeZonePaint);
            }
        }

        // The base drawing runs last so lines and axes appear over the bands.
        super.onDraw(canvas);
    }

    public void setRanges(ArrayList<Range> ranges) {
        this.ranges = ranges;
    }

    private void setUpNoDataLabel() {
        setNoDataTextColor(getResources().getColor(R.color.graph_no_data_text));
        setNoDataText(getContext().getString(R.string.graph_no_data));
        float textSize = getContext().getResources().getDimensionPixelSize(R.dimen.graph_no_data_font_size);
        mInfoPaint.setTextSize(textSize);
    }
}
