/*
 * Wraps an item view for a RecyclerView row without binding data or keeping state.
 */
package com.dorlezo.transplantbuddy.my_data.table;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ProgressViewHolder extends RecyclerView.ViewHolder {
    public ProgressViewHolder(View itemView) {
        super(itemView);
    }
}
