/*
 * Holds one row's dose text and its delete and edit buttons. Each lookup is asserted non-null, so
 * a layout missing any of these ids fails when the holder is created.
 */
package com.dorlezo.transplantbuddy.on_boarding.medication

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R

class DoseAndTimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val tvDose = itemView.findViewById<TextView>(R.id.tvDose)!!
    val btnDelete = itemView.findViewById<ImageButton>(R.id.btnDelete)!!
    val btnEdit = itemView.findViewById<ImageButton>(R.id.btnEdit)!!
}
