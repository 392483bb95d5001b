package com.dorlezo.transplantbuddy.my_data.graphs;

import android.content.Context;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

/**
 * Shows the value and the date of the highlighted graph point above it. Entry x values are epoch
 * milliseconds (GraphsFactory), so the date is formatted like the year tab's axis.
 */
public class CustomMarkerView extends MarkerView {

    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("#.##");
    private final TextView tvContent;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvContent.setText(String.format("%s\n%s", VALUE_FORMAT.format(e.getY()),
                new FullDateAxisFormatter().getFormattedValue(e.getX(), null)));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centred horizontally, drawn above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
