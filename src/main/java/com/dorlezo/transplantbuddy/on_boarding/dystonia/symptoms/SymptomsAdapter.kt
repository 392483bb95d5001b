/*
 * Shows each SymptomHolder as a checkbox row whose label, enabled state, tick and text colour are
 * read from the holder on every bind. The list is the fragment's own, so changes the fragment
 * makes to holders appear after it notifies the adapter. Clicks are passed back to the listener
 * with the row's holder, and the listener decides the new state.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.view_holder.CheckboxListViewHolder

class SymptomsAdapter(
    val context: Context,
    private val symptoms: List<SymptomHolder>,
    private val listener: OnItemClickListener<SymptomHolder>
): RecyclerView.Adapter<CheckboxListViewHolder>() {

    override fun getItemCount(): Int {
        return symptoms.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CheckboxListViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_checkbox, parent, false)
        return CheckboxListViewHolder(view)
    }

    override fun onBindViewHolder(holder: CheckboxListViewHolder, position: Int) {
        // The holder at this position is the only source of state; nothing from a recycled row is
        // kept.
        val checkBoxItem: SymptomHolder = symptoms[position]
        holder.checkBox.text = checkBoxItem.symptom.name
        holder.checkBox.isEnabled = checkBoxItem.isEnabled()
        // Setting the tick from the model on every bind overrides any tick the CheckBox toggled by
        // itself on click, once the fragment refreshes.
        holder.checkBox.isChecked = checkBoxItem.isSelected()
        holder.checkBox.setTextColor(ContextCompat.getColor(context, checkBoxItem.textColor))
        // The lambda captures this bind's holder, so after recycling a click reports the item now
        // shown, not an earlier one.
        holder.checkBox.setOnClickListener { view ->
            listener.onItemClicked(checkBoxItem, view!!)
        }
    }

}
