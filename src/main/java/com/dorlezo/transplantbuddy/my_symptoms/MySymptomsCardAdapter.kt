/*
 * Turns a fixed list of symptom card items into RecyclerView rows. Every row is built from the
 * title card layout, and binding hands each item, together with a click wrapper, to its holder.
 */
package com.dorlezo.transplantbuddy.my_symptoms

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper

class MySymptomsCardAdapter(private val context: Context, private val mySymptomsCardItems: List<MySymptomsCardItem>) :
    RecyclerView.Adapter<MySymptomsCardViewHolder>() {

    /**
     * viewType is ignored and every holder is a title holder. Each item in the list must therefore
     * be a MySymptomsTitleCard, or the cast in bind fails.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySymptomsCardViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(MySymptomsTitleViewHolder.LAYOUT_ID, parent, false)
        return MySymptomsTitleViewHolder(view)
    }

    override fun onBindViewHolder(holder: MySymptomsCardViewHolder, position: Int) {
        val mySymptomsTitleCard = mySymptomsCardItems[position]
        val onClickListener = RecycledItemClickListenerWrapper(mySymptomsTitleCard, null)
        holder.bindWithListener(mySymptomsTitleCard, context, onClickListener)
    }

    override fun getItemCount(): Int {
        return mySymptomsCardItems.size
    }
}
