/*
 * Holds the measurement flow card, whose bind sets no content, so the card's only behavior is the
 * click listener.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter

import android.content.Context
import android.view.View
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem

class MeasurementFlowViewHolder(view: View) : HomeCardViewHolder(view) {

    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.card_measurement_flow
    }

    override fun bind(item: HomeCardItem, context: Context?) {

    }

    override fun bindWithListener(item: HomeCardItem, context: Context?, onClickListener: View.OnClickListener) {
        bind(item, context)

        itemView.setOnClickListener(onClickListener)
    }

}
