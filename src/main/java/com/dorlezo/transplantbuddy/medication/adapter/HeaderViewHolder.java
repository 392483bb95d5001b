/*
 * Caches the title text view of a header card, which the adapter inflates from LAYOUT_ID and fills
 * with a plain string.
 */
package com.dorlezo.transplantbuddy.medication.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public static int LAYOUT_ID = R.layout.card_header_item;

    public TextView tvTitle;

    public HeaderViewHolder(View v) {
        super(v);
        tvTitle = v.findViewById(com.dorlezo.transplantbuddy.R.id.tvTitle);
    }
}
