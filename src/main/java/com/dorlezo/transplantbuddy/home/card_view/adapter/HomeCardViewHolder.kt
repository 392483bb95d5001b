/*
 * Defines the base type for home card holders and gives the adapter two entry points: bind fills a
 * card from an item, and bindWithListener also attaches a click handler.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem

/**
 * This abstract class represents Card view item in a RecyclerView.
 */
abstract class HomeCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: HomeCardItem, context: Context?)

    abstract fun bindWithListener(item: HomeCardItem, context: Context?, onClickListener: View.OnClickListener)

}
