/*
 * Shows each drug schedule in a fixed array as an icon cell. The adapter inflates one layout per
 * row, and each holder sets the drug name, loads the drug's picture through the shared Volley
 * image loader and shows an amount label only when needed.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.NetworkImageView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.DrugSchedule
import com.dorlezo.transplantbuddy.volley.VolleySingleton

class MedicationSchedulesAdapter(
    private val schedules: Array<DrugSchedule>,
    c: Context
) : RecyclerView.Adapter<MedicationSchedulesAdapter.ViewHolder>() {

    private val context: Context = c

    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        private val tvAmount: TextView = view.findViewById(com.dorlezo.transplantbuddy.R.id.tvAmount)
        private val tvName: TextView = view.findViewById(R.id.tvDrugName)
        private val imgDrug: NetworkImageView = view.findViewById(R.id.imgDrug)

        fun bind(drugSchedule: DrugSchedule, context: Context) {
            tvName.text = drugSchedule.drug.toString()
            imgDrug.setImageUrl(drugSchedule.drug.picture, VolleySingleton.getInstance(context).imageLoader)

            // Only an amount of exactly 1 hides the label: 1 shows just the name and picture,
            // while 0.5 or 2 show amountString. Both branches set visibility, so a recycled row
            // never keeps a stale label.
            if (drugSchedule.amount.toFloat() != 1.0f) {
                tvAmount.text = drugSchedule.amountString
                tvAmount.visibility = View.VISIBLE
            } else
                tvAmount.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val layoutId = R.layout.icon_drug
        val view = LayoutInflater.from(viewGroup.context).inflate(layoutId, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The context given at construction, not the parent's, is used for the Volley singleton
        // lookup.
        viewHolder.bind(schedules[position], context)
    }

    override fun getItemCount(): Int = schedules.size

}
