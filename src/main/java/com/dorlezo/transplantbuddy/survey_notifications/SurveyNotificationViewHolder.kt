/*
 * Holds the views of one survey card and fills them from a Survey. The adapter inflates LAYOUT_ID,
 * wraps the view in this holder, and calls bindWithListener on every bind to set the title, the
 * description and the button's click handler.
 */
package com.dorlezo.transplantbuddy.survey_notifications

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey

class SurveyNotificationViewHolder(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val tvTitle: TextView = itemView.findViewById(com.dorlezo.transplantbuddy.R.id.tvTitle)
    private val tvDescription: TextView = itemView.findViewById(com.dorlezo.transplantbuddy.R.id.tvDescription)
    private val btnCompleteSurvey: Button = itemView.findViewById(R.id.btnCompleteSurvey)

    fun bindWithListener(
            item: Survey,
            onClickListener: View.OnClickListener
    ) {
        tvTitle.text = item.name
        tvDescription.text = item.description
        // Only the button gets the listener, so a tap elsewhere on the card starts nothing. A
        // recycled holder has its listener replaced on each bind.
        btnCompleteSurvey.setOnClickListener(onClickListener)
    }

    companion object {
        const val LAYOUT_ID = R.layout.card_survey_notification
    }

}
