// Stand-in for MPAndroidChart 3.0.x (com.github.PhilJay:MPAndroidChart): not served by any registry here; its renderers are not rebuilt.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A plain line chart: each line as a polyline with its points, the value axis labelled on the
 * left with grid lines, the x axis labelled underneath. A tap picks the nearest point and shows
 * the marker there. No zooming, animation, legend or description.
 */
public class LineChart extends ViewGroup {

    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected Transformer mLeftAxisTransformer;
    protected ViewPortHandler mViewPortHandler;
    /** Writes the no-data text. */
    protected Paint mInfoPaint;

    private Paint linePaint;
    private Paint labelPaint;
    private LineData data;
    private Legend legend;
    private IMarker marker;
    private Highlight highlight;
    private String noDataText = "No chart data available.";
    private float extraBottomOffsetDp;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Runs from the constructors. */
    protected void init() {
        setWillNotDraw(false);
        mXAxis = new XAxis();
        mAxisLeft = new YAxis();
        mViewPortHandler = new ViewPortHandler();
        mLeftAxisTransformer = new Transformer(mViewPortHandler, mXAxis, mAxisLeft);
        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(Utils.convertDpToPixel(10f));
        labelPaint.setColor(Color.DKGRAY);
        legend = new Legend();
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        if (hasEntries()) {
            mXAxis.calculate(data.getXMin(), data.getXMax(), 0f);
            mAxisLeft.calculate(data.getYMin(), data.getYMax(), 0.1f);
        }
        layoutContent();
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    /** No description is drawn. */
    public void setDescription(Description description) {
    }

    /** There is no zooming to switch. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    /** More room under the x labels, in dp. */
    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffsetDp = offsetDp;
        layoutContent();
    }

    /**
     * Child views are never laid out in this stub, unlike MPAndroidChart, whose chart lays each
     * child over the chart's whole bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutContent();
    }

    /** Leaves room for the value labels on the left and the turned x labels underneath. */
    private void layoutContent() {
        float pad = Utils.convertDpToPixel(4f);
        float left = 0f;
        float xLabel = 0f;
        if (hasEntries()) {
            for (float v : mAxisLeft.labelValues()) {
                left = Math.max(left, labelPaint.measureText(mAxisLeft.getFormattedLabel(v)));
            }
            for (float v : mXAxis.labelValues()) {
                xLabel = Math.max(xLabel, labelPaint.measureText(mXAxis.getFormattedLabel(v)));
            }
        }
        double angle = Math.toRadians(Math.abs(mXAxis.getLabelRotationAngle()));
        float bottom = (float) (xLabel * Math.sin(angle)) + labelPaint.getTextSize() + pad
                + Utils.convertDpToPixel(extraBottomOffsetDp);
        mViewPortHandler.setContentRect(left + 2 * pad, pad + labelPaint.getTextSize() / 2,
                Math.max(getWidth() - 2 * pad, left + 3 * pad), Math.max(getHeight() - bottom, 2 * pad));
    }

    private boolean hasEntries() {
        return data != null && !Float.isNaN(data.getXMin());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasEntries()) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        float[] pt = new float[2];
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(Color.LTGRAY);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (float v : mAxisLeft.labelValues()) {
            pt[1] = v;
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], linePaint);
            }
            canvas.drawText(mAxisLeft.getFormattedLabel(v), mViewPortHandler.contentLeft() - Utils.convertDpToPixel(4f),
                    pt[1] + labelPaint.getTextSize() / 3, labelPaint);
        }
        labelPaint.setTextAlign(mXAxis.getLabelRotationAngle() < 0 ? Paint.Align.RIGHT
                : mXAxis.getLabelRotationAngle() > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
        for (float v : mXAxis.labelValues()) {
            pt[0] = v;
            pt[1] = mAxisLeft.getAxisMinimum();
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), linePaint);
            }
            float y = mViewPortHandler.contentBottom() + labelPaint.getTextSize();
            canvas.save();
            canvas.rotate(mXAxis.getLabelRotationAngle(), pt[0], y);
            canvas.drawText(mXAxis.getFormattedLabel(v), pt[0], y, labelPaint);
            canvas.restore();
        }
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet set : data.getDataSets()) {
            drawLine(canvas, set);
        }
        if (marker != null && highlight != null) {
            pt[0] = highlight.getX();
            pt[1] = highlight.getY();
            mLeftAxisTransformer.pointValuesToPixel(pt);
            marker.draw(canvas, pt[0], pt[1]);
        }
    }

    private void drawLine(Canvas canvas, ILineDataSet set) {
        int n = set.getEntryCount();
        float[] pts = new float[2 * n];
        for (int i = 0; i < n; i++) {
            pts[2 * i] = set.getEntryForIndex(i).getX();
            pts[2 * i + 1] = set.getEntryForIndex(i).getY();
        }
        mLeftAxisTransformer.pointValuesToPixel(pts);
        linePaint.setColor(set.getColor());
        // The stroke is always 1 dp, whatever width the data set asks for; MPAndroidChart draws
        // each line with the data set's own line width. It can also draw cubic or stepped lines
        // and fills, which this stub never does.
        linePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        for (int i = 1; i < n; i++) {
            canvas.drawLine(pts[2 * i - 2], pts[2 * i - 1], pts[2 * i], pts[2 * i + 1], linePaint);
        }
        float radius = Utils.convertDpToPixel(set.getCircleRadius());
        // The circles and their holes are drawn for every entry, even when a data set turns
        // circles off; MPAndroidChart draws them only when the data set allows.
        for (int i = 0; i < n; i++) {
            linePaint.setColor(set.getCircleColor());
            canvas.drawCircle(pts[2 * i], pts[2 * i + 1], radius, linePaint);
            linePaint.setColor(set.getCircleHoleColor());
            canvas.drawCircle(pts[2 * i], pts[2 * i + 1], radius / 2, linePaint);
            if (data.isDrawValuesEnabled()) {
                // The value labels use the left axis formatter; MPAndroidChart formats each value
                // with its data set's value formatter instead.
                canvas.drawText(mAxisLeft.getFormattedLabel(set.getEntryForIndex(i).getY()), pts[2 * i],
                        pts[2 * i + 1] - radius - Utils.convertDpToPixel(2f), labelPaint);
            }
        }
    }

    /** A tap picks the point nearest across, among the lines that allow it; the same point again clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries() || event.getAction() != MotionEvent.ACTION_UP) {
            return hasEntries();
        }
        Highlight nearest = null;
        Entry nearestEntry = null;
        float best = Float.MAX_VALUE;
        float[] pt = new float[2];
        for (int s = 0; s < data.getDataSets().size(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            for (int i = 0; set.isHighlightEnabled() && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                pt[0] = e.getX();
                pt[1] = e.getY();
                mLeftAxisTransformer.pointValuesToPixel(pt);
                // Vertical pixel distance counts a quarter as much as horizontal distance.
                // MPAndroidChart first keeps the entries nearest in x, then picks the one nearest
                // vertically, and also handles drags, pinches and flings, none of which this stub
                // does.
                float distance = Math.abs(pt[0] - event.getX()) + Math.abs(pt[1] - event.getY()) / 4;
                if (distance < best) {
                    best = distance;
                    nearest = new Highlight(e.getX(), e.getY(), s);
                    nearestEntry = e;
                }
            }
        }
        boolean same = nearest != null && highlight != null && nearest.getX() == highlight.getX()
                && nearest.getY() == highlight.getY() && nearest.getDataSetIndex() == highlight.getDataSetIndex();
        highlight = same ? null : nearest;
        if (highlight != null && marker != null) {
            marker.refreshContent(nearestEntry, highlight);
        }
        invalidate();
        return true;
    }
}
