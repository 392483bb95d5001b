/*
 * Holds the views of one drug schedule card, looked up by id once in the constructor so the
 * adapter can fill and rebind them without searching the layout again.
 */
package com.dorlezo.transplantbuddy.medication.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorlezo.transplantbuddy.R;

public class DrugScheduleViewHolder extends RecyclerView.ViewHolder {

    public static int LAYOUT_ID = R.layout.card_schedule_item;

    public TextView tvDrugName;
    public TextView tvAmount;
    public TextView tvDose;

    /**
     * View group containing the whole view item
     */
    public View container;

    public NetworkImageView imgDrug;
    public View root;


    public DrugScheduleViewHolder(View v) {
        super(v);
        root = v;
        tvDrugName = v.findViewById(R.id.tvDrugName);
        tvAmount = v.findViewById(com.dorlezo.transplantbuddy.R.id.tvAmount);
        tvDose = v.findViewById(com.dorlezo.transplantbuddy.R.id.tvDose);
        // Container and root both refer to the item's top-level view, so a click listener set on
        // container covers the whole card.
        container = v;

        imgDrug = v.findViewById(R.id.imgDrug);

    }
}
