/*
 * Adapts an array of surveys to the RecyclerView. The activity assigns notifications, the setter
 * redraws every row, and each bind hands the holder that row's survey with a click handler built
 * from the shared item listener. The activity uses hasItems() to choose between the list and the
 * empty message.
 */
package com.dorlezo.transplantbuddy.survey_notifications

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorlezo.transplantbuddy.tasks.survey.models.Survey
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper

class SurveyNotificationsAdapter : RecyclerView.Adapter<SurveyNotificationViewHolder>() {

    private var onItemClickListener: OnItemClickListener<Survey>? = null
    /**
     * Each assignment replaces the whole array and calls notifyDataSetChanged, so all rows rebind.
     * Assigning an empty array clears the list.
     */
    var notifications: Array<Survey> = emptyArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * May be null, and is null until set. The wrapper built in onBindViewHolder is given whatever
     * value is current at bind time.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener<Survey>?) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): SurveyNotificationViewHolder {
        val inflater = LayoutInflater.from(
                parent.context
        )

        return SurveyNotificationViewHolder(
                inflater.inflate(
                        SurveyNotificationViewHolder.LAYOUT_ID,
                        parent,
                        false
                )
        )
    }

    override fun onBindViewHolder(
            holder: SurveyNotificationViewHolder,
            position: Int
    ) {

        val survey = notifications[position]
        // A new wrapper is built on every bind, pairing this position's survey with the listener.
        // A recycled holder's button therefore refers to the survey now shown, not one bound
        // earlier.
        holder.bindWithListener(
                survey,
                RecycledItemClickListenerWrapper(
                        survey,
                        onItemClickListener
                )
        )

    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    fun hasItems(): Boolean {
        return notifications.isNotEmpty()
    }
}
