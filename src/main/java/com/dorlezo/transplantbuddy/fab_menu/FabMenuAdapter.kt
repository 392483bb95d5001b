/*
 * Binds each FabMenuItem to a grid cell that shows its string title and drawable icon. An optional
 * listener, wrapped per item, receives clicks.
 */
package com.dorlezo.transplantbuddy.fab_menu

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper

class FabMenuAdapter(val context: Context,
                     val items: List<FabMenuItem>) : RecyclerView.Adapter<FabMenuItemViewHolder>() {

    private var onItemClickListener: OnItemClickListener<FabMenuItem>? = null

    /**
     * The listener is read only in onBindViewHolder, so it applies only to cells bound after this
     * call.
     */
    fun setOnItemClickListener(listener: OnItemClickListener<FabMenuItem>?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FabMenuItemViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_fab_menu, parent, false)
        return FabMenuItemViewHolder(itemView)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FabMenuItemViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = context.getString(item.titleID)
        holder.ivIcon.setImageResource(item.iconID)
        // With no listener, no click handler is set, and a recycled cell keeps whatever handler it
        // had from an earlier bind.
        onItemClickListener?.let { holder.root.setOnClickListener(RecycledItemClickListenerWrapper(item, it)) }
    }
}
