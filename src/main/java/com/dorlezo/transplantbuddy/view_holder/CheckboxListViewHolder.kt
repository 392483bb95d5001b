/*
 * Holds the checkbox of one list row so binding can reuse it.
 */
package com.dorlezo.transplantbuddy.view_holder

import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.dorlezo.transplantbuddy.R

/**
 * Wrapper class for UI elements
 */
class CheckboxListViewHolder(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up once per holder rather than on every bind.
     */
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
}
