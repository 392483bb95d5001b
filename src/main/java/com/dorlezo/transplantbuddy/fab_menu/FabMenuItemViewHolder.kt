/*
 * Looks up the title and icon views of one menu cell once, so binding skips findViewById. root is
 * the view that takes the click handler.
 */
package com.dorlezo.transplantbuddy.fab_menu

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R

class FabMenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val root = itemView
    val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
}
