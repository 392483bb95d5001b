/*
 * Shows a finished symptom score as a read-only card: bind casts the item to SymptomScoreCard and
 * copies its name and score text into two views. bindWithListener does the same and also makes the
 * whole card clickable.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem
import com.dorlezo.transplantbuddy.home.card_view.items.SymptomScoreCard

class SymptomScoreViewHolder(itemView: View) : HomeCardViewHolder(itemView) {

    override fun bind(item: HomeCardItem, context: Context?) {
        val symptomScoreCard = item as SymptomScoreCard
        // Views are looked up on each bind rather than cached in fields.
        val symptomNameTextView = itemView.findViewById<TextView>(R.id.tvSymptom)
        symptomNameTextView.text = symptomScoreCard.symptomName
        val symptomScoreTextView = itemView.findViewById<TextView>(R.id.tvSymptomScore)
        symptomScoreTextView.text = symptomScoreCard.symptomScore
    }

    override fun bindWithListener(item: HomeCardItem, context: Context?, onClickListener: View.OnClickListener) {
        bind(item, context)
        itemView.setOnClickListener(onClickListener)
    }

    companion object {
        const val LAYOUT_ID = R.layout.card_symptom_score
    }
}
