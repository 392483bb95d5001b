/*
 * Shows a title card. bind casts the item to MySymptomsTitleCard and copies its title into the
 * card's text view. bindWithListener ignores the listener and simply calls bind.
 */
package com.dorlezo.transplantbuddy.my_symptoms

import android.content.Context
import android.view.View
import android.widget.TextView

import com.dorlezo.transplantbuddy.R

class MySymptomsTitleViewHolder(itemView: View): MySymptomsCardViewHolder(itemView) {

    companion object {
        const val LAYOUT_ID = R.layout.card_my_symptoms_title
    }

    override fun bind(item: MySymptomsCardItem, context: Context?) {
        val viewModel = (item as MySymptomsTitleCard)
        val tvContent = itemView.findViewById<TextView>(R.id.tvMySymptomsTitle)
        tvContent.text = viewModel.title
    }

    override fun bindWithListener(item: MySymptomsCardItem, context: Context?, onClickListener: View.OnClickListener) {
        bind(item, context)
    }
}
