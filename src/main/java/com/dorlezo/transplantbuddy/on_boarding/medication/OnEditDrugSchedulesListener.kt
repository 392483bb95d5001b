/*
 * Receives the adapter's entire schedule list when a row's edit button is tapped.
 */
package com.dorlezo.transplantbuddy.on_boarding.medication

import com.dorlezo.transplantbuddy.api.models.DrugSchedule

interface OnEditDrugSchedulesListener {
    fun onEditDrugSchedules(drugSchedules: ArrayList<DrugSchedule>)
}
