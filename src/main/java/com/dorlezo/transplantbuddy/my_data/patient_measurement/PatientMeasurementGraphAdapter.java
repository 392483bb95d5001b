/*
 * RecyclerView adapter that draws each GraphItem as a card with a line chart. A BpGraphItem gets
 * two data sets, systolic and diastolic. Any other item gets one data set from its entries. An
 * item that cannot be presented shows only its title and icon. Each view holder gets the listener
 * for its table button, and isYearTab picks a full or short date formatter for the x axis.
 */
package com.dorlezo.transplantbuddy.my_data.patient_measurement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.my_data.GraphViewHolder;
import com.dorlezo.transplantbuddy.my_data.graphs.BpGraphItem;
import com.dorlezo.transplantbuddy.my_data.graphs.CustomMarkerView;
import com.dorlezo.transplantbuddy.my_data.graphs.FullDateAxisFormatter;
import com.dorlezo.transplantbuddy.my_data.graphs.GraphItem;
import com.dorlezo.transplantbuddy.my_data.graphs.ShortDateAxisFormatter;

import java.util.ArrayList;
import java.util.List;

public class PatientMeasurementGraphAdapter extends RecyclerView.Adapter {

    private Context context;
    private final List<GraphItem> items;
    private GraphAdapterListener listener;
    private boolean isYearTab;

    public PatientMeasurementGraphAdapter(Context context, List<GraphItem> items, GraphAdapterListener listener,
                                          boolean isYearTab) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.isYearTab = isYearTab;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GraphViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_graph, parent, false),
                listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GraphViewHolder viewHolder = (GraphViewHolder) holder;
        GraphItem item = items.get(position);

        // Holders are never recycled, so chart data, ranges and markers from one item cannot carry
        // over to another; in return, each bind uses a fresh holder.
        viewHolder.setIsRecyclable(false);

        viewHolder.tvTitle.setText(item.getTitle());
        viewHolder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);

        // When the item cannot be presented, the chart is left exactly as the card layout inflated
        // it.
        if (item.canBePresented()) {

            // set data
            if (item instanceof BpGraphItem) {
                // Systolic is data set 0 and diastolic is 1, and both use the same styling from
                // generateDataSet.
                ILineDataSet[] dataSets = new ILineDataSet[2];
                dataSets[0] = generateDataSet(((BpGraphItem) item).getSystolicEntries());
                dataSets[1] = generateDataSet(((BpGraphItem) item).getDiastolicEntries());
                LineData lineData = new LineData(dataSets);
                lineData.setDrawValues(false);
                viewHolder.lineChart.setData(lineData);
            } else {
                ILineDataSet[] dataSets = new ILineDataSet[1];
                dataSets[0] = generateDataSet(item.getEntries());
                LineData lineData = new LineData(dataSets);
                lineData.setDrawValues(false);
                viewHolder.lineChart.setData(lineData);
            }

            // set ranges
            if (item.getRanges() != null)
                viewHolder.lineChart.setRanges(item.getRanges());

            // configure and customize chart

            viewHolder.lineChart.getLegend().setEnabled(false);

            // No description text, and pinch or double-tap zoom is turned off so the chart keeps a
            // fixed scale.
            viewHolder.lineChart.setDescription(null);
            viewHolder.lineChart.setScaleEnabled(false);

            XAxis xAxis = viewHolder.lineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // The x labels are at least 5 units apart, with about 5 of them; the chosen formatter
            // turns each x value into date text.
            xAxis.setGranularity(5);
            xAxis.setLabelCount(5);
            xAxis.setValueFormatter(isYearTab ? new FullDateAxisFormatter() : new ShortDateAxisFormatter());

            // A new marker is made on each bind and tied to this chart, so tapping a point shows
            // its value.
            CustomMarkerView mv = new CustomMarkerView(context,
                    R.layout.marker_view);
            mv.setChartView(viewHolder.lineChart);
            viewHolder.lineChart.setMarker(mv);

            // commit changes
            viewHolder.lineChart.invalidate();
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Styles one series: an empty label (the legend is hidden anyway), line and point colours from
     * resources, and a hole coloured like the circle so points look filled. Highlighting stays on
     * so the marker can show.
     */
    public LineDataSet generateDataSet(ArrayList<Entry> entries) {
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setColor(ContextCompat.getColor(context, R.color.graph_stroke));
        dataSet.setCircleColor(ContextCompat.getColor(context, R.color.graph_points));
        dataSet.setCircleColorHole(ContextCompat.getColor(context, R.color.graph_points));
        dataSet.setCircleRadius(2);
        dataSet.setHighlightEnabled(true);
        return dataSet;
    }

    /**
     * Passed to every GraphViewHolder, which reports the clicked view and the adapter position.
     */
    public interface GraphAdapterListener {
        void tableButtonClicked(View view, int position);
    }
}
