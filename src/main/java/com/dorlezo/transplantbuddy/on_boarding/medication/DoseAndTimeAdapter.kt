/*
 * Shows each DrugSchedule as a row with its amount and formatted time, using rows built as
 * DoseAndTimeViewHolder. The adapter keeps the list it was given, not a copy, so a row's delete
 * button changes that same list. The edit button hands this whole list to the listener.
 */
package com.dorlezo.transplantbuddy.on_boarding.medication

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.DrugSchedule
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import java.util.Calendar

class DoseAndTimeAdapter(
    private val context: Context,
    var schedules: ArrayList<DrugSchedule>,
    private val onEditDrugSchedulesListener: OnEditDrugSchedulesListener) :
    RecyclerView.Adapter<DoseAndTimeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoseAndTimeViewHolder {
        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.item_dose_reminder, parent, false)

        return DoseAndTimeViewHolder(view)
    }

    override fun getItemCount() : Int {
        return schedules.size
    }

    override fun onBindViewHolder(holder: DoseAndTimeViewHolder, position: Int) {
        val schedule = schedules[position]

        // A schedule with no parsed time shows the current time instead.
        val time = DateTimeFormatterHelper.getFormattedTimeString(schedule.timeParsed ?: Calendar.getInstance().time)

        holder.tvDose.text = context.getString(R.string.dose_at_time,
            schedule.amount,
            time)

        // Removes the entry at the position this row was bound with, then refreshes every row so
        // later rows rebind with their shifted positions.
        holder.itemView.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
            schedules.removeAt(position)

            notifyDataSetChanged()
        }

        holder.itemView.findViewById<ImageButton>(R.id.btnEdit).setOnClickListener {
            // Passes the full list, not just this row's schedule.
            onEditDrugSchedulesListener.onEditDrugSchedules(schedules)
        }
    }
}
