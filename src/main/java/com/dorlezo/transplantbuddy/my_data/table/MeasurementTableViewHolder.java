/*
 * Looks up the date, value, systolic, diastolic, bpm and remove-button views of one inflated table
 * row once, so the adapter can bind and recolour them without repeating the lookups.
 */
package com.dorlezo.transplantbuddy.my_data.table;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;

public class MeasurementTableViewHolder extends RecyclerView.ViewHolder {
    public TextView tvDate;
    public TextView tvMeasurement;
    public TextView tvSystolic;
    public TextView tvDiastolic;
    public TextView tvBpm;
    public ImageButton btnRemove;

    /**
     * Every lookup runs for both column variants; the adapter hides unused columns with GONE
     * rather than removing them, so they are still found here.
     */
    public MeasurementTableViewHolder(View view) {
        super(view);
        tvDate = view.findViewById(R.id.tvDate);
        tvMeasurement = view.findViewById(R.id.tvMeasurement);
        tvSystolic = view.findViewById(R.id.tvSystolic);
        tvDiastolic = view.findViewById(R.id.tvDiastolic);
        tvBpm = view.findViewById(R.id.tvBpm);
        btnRemove = view.findViewById(R.id.btnRemove);
    }
}
