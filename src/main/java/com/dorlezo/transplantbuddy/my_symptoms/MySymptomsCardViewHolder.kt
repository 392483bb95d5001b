/*
 * Base holder for symptom cards. The adapter calls bindWithListener on every row, and each
 * subclass decides how bind and the listener are used.
 */
package com.dorlezo.transplantbuddy.my_symptoms

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class MySymptomsCardViewHolder(view: View): RecyclerView.ViewHolder(view) {
    abstract fun bind(item: MySymptomsCardItem, context: Context?)

    abstract fun bindWithListener(item: MySymptomsCardItem, context: Context?, onClickListener: View.OnClickListener)
}
