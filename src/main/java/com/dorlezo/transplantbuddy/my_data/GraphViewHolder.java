/*
 * Holds the title, chart and table button of one graph row in a RecyclerView. Taps on the table
 * button are forwarded to the adapter's listener along with the row's current position.
 */
package com.dorlezo.transplantbuddy.my_data;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.my_data.graphs.CustomLineChart;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementGraphAdapter;
import com.dorlezo.transplantbuddy.R;

public class GraphViewHolder extends RecyclerView.ViewHolder {

    public TextView tvTitle;
    public CustomLineChart lineChart;
    public ImageButton btnTable;

    public GraphViewHolder(View itemView, final PatientMeasurementGraphAdapter.GraphAdapterListener listener) {
        super(itemView);

        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        lineChart = itemView.findViewById(com.dorlezo.transplantbuddy.R.id.lineChart);
        btnTable = itemView.findViewById(com.dorlezo.transplantbuddy.R.id.btnTable);

        btnTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at construction, because holders are
                // rebound to other rows. It can be RecyclerView.NO_POSITION (-1) while the item's
                // removal is pending layout.
                listener.tableButtonClicked(v, getAdapterPosition());
            }
        });
    }

}
