/*
 * Holds the views of one reminder row: name, frequency, time, next reminder and the enable switch.
 * Each is looked up by id once when the holder is created, so binding a row needs no further
 * lookups.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R

class HealthRemindersViewHolder(val vRoot: View) : RecyclerView.ViewHolder(vRoot) {
    val tvName: TextView = vRoot.findViewById(R.id.tvName)
    val tvFrequency: TextView = vRoot.findViewById(R.id.tvFrequency)
    val tvTime: TextView = vRoot.findViewById(R.id.tvTime)
    val tvNextReminder: TextView = vRoot.findViewById(R.id.tvNextReminder)
    val switch: Switch = vRoot.findViewById(R.id.sReminderEnable)
}
