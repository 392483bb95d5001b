/*
 * Shows each health goal as a checkbox row whose text and checked state come from the goal. A
 * click is passed to the listener together with the goal, and the adapter itself never changes the
 * goal's selection.
 */
package com.dorlezo.transplantbuddy.health_goals

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.HealthGoal
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.view_holder.CheckboxListViewHolder

class HealthGoalsAdapter(
    val context: Context,
    private val healthGoals: List<HealthGoal>,
    private val listener: OnItemClickListener<HealthGoal>
) : RecyclerView.Adapter<CheckboxListViewHolder>() {

    override fun getItemCount(): Int = healthGoals.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckboxListViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return CheckboxListViewHolder(LayoutInflater.from(context).inflate(R.layout.item_checkbox, parent, false))
    }

    override fun onBindViewHolder(holder: CheckboxListViewHolder, position: Int) {
        // Both the text and the checked state are set on every bind. Recycled holders would
        // otherwise keep a previous goal's state.
        with (healthGoals[position]) {
            holder.checkBox.text = this.label
            holder.checkBox.isChecked = this.isSelected
            // The click listener is replaced on each bind, so a recycled row reports the goal at
            // its current position.
            holder.checkBox.setOnClickListener{
                listener.onItemClicked(this, it!!)
            }
        }
    }
}
