/*
 * Binds a list of health reminders to cards in a RecyclerView, showing each reminder's action
 * name, an enable switch and, when the reminder is enabled, its time, frequency and next reminder
 * date. Toggling the switch edits the HealthReminder object inside the list directly, flags it as
 * modified and redraws the card, so callers read the changes back from that same list. Frequency
 * text comes from the supplied ReminderIntervalProvider. Card clicks go to the listener given to
 * setOnItemClickListener, which only reaches cards bound after it is set.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.HealthReminder
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper
import java.util.Calendar

class HealthRemindersAdapter(
    private val context: Context,
    private val healthReminders: ArrayList<HealthReminder>,
    private val reminderIntervalProvider: ReminderIntervalProvider
) : RecyclerView.Adapter<HealthRemindersViewHolder>() {

    /**
     * When this is null, enabled cards get no click handler; it is read at bind time, so cards
     * that are already bound keep their earlier handler until they are rebound.
     */
    private var onItemClickListener: OnItemClickListener<HealthReminder>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<HealthReminder>?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthRemindersViewHolder {
        return HealthRemindersViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.card_health_reminder,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return healthReminders.size
    }

    override fun onBindViewHolder(holder: HealthRemindersViewHolder, position: Int) {
        val healthReminder = healthReminders[position]
        holder.tvName.text = healthReminder.action?.name
        displayHealthReminder(healthReminder, holder)
        // A new listener is attached on every bind, so it captures the reminder currently at this
        // position; the id check limits it to the enable switch.
        holder.switch.setOnClickListener { view: View? ->
            if (view != null) {
                if (view.id == R.id.sReminderEnable) {
                    healthReminder.enabled = holder.switch.isChecked
                    // This only marks the reminder object in the list as changed; nothing in this
                    // adapter saves it.
                    healthReminder.modified = true
                    displayHealthReminder(healthReminder, holder)
                }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        val id = healthReminders[position].id
        // Every reminder without an id reports 0.
        return id?.toLong() ?: 0
    }

    private fun displayHealthReminder(
        healthReminder: HealthReminder,
        viewHolder: HealthRemindersViewHolder
    ) {
        // The switch and the item's enabled state both mirror healthReminder.enabled, so after a
        // toggle the switch is set back to the stored value.
        viewHolder.itemView.isEnabled = healthReminder.enabled
        viewHolder.switch.isChecked = healthReminder.enabled
        if (healthReminder.enabled) {
            viewHolder.tvTime.visibility = View.VISIBLE
            viewHolder.tvFrequency.visibility = View.VISIBLE
            viewHolder.tvNextReminder.visibility = View.VISIBLE
            // A null parsed time falls back to the current time, so an enabled reminder with no
            // time shows the time of binding.
            viewHolder.tvTime.text = DateTimeFormatterHelper.getFormattedTimeString(
                (healthReminder.getTimeParsed() ?: Calendar.getInstance().time)!!
            )
            viewHolder.tvTime.paintFlags = viewHolder.tvTime.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // A null interval is treated as 1 before it goes to the provider.
            val interval = healthReminder.interval ?: 1
            viewHolder.tvFrequency.text = reminderIntervalProvider.displayableInterval(interval)
            viewHolder.tvFrequency.paintFlags =
                viewHolder.tvFrequency.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            val nextReminderDate = healthReminder.getNextReminderDate()
            // The next-reminder text is only assigned when a date is returned.
            if (nextReminderDate != null) {
                viewHolder.tvNextReminder.text = context.getString(
                    R.string.next_reminder_with_day,
                    DateTimeFormatterHelper.getFormattedDayString(context, nextReminderDate),
                    DateTimeFormatterHelper.getFormattedShortDateString(nextReminderDate)
                )
            }
            // The click handler wraps this reminder, so a click reports the item bound here; it is
            // only attached to enabled cards while a listener exists.
            onItemClickListener?.let {
                viewHolder.vRoot.setOnClickListener(
                    RecycledItemClickListenerWrapper(
                        healthReminder,
                        it
                    )
                )
            }
        } else {
            // INVISIBLE rather than GONE keeps the space these views take, so a disabled card
            // keeps its layout size.
            viewHolder.tvTime.visibility = View.INVISIBLE
            viewHolder.tvFrequency.visibility = View.INVISIBLE
            viewHolder.tvNextReminder.visibility = View.INVISIBLE
        }
    }
}
