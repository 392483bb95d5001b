/*
 * Lets the user pick a SurgicalProcedure's transplant number from a spinner of the strings "", "1"
 * to "5" built in init. populate selects the item equal to a given string. hasChanged, updateModel
 * and updateBundle read the selected string, with the blank first item meaning no number.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.SurgicalProcedure
import com.dorlezo.transplantbuddy.my_profile.CustomArrayAdapter

class MyProfileTransplantNumberComponent(
    context: Context,
    root: ViewGroup
) : MyProfileComponent<SurgicalProcedure, LinearLayout>(context, root) {
    override val modelType = SurgicalProcedure::class.java
    override val view = LayoutInflater.from(context).inflate(
        R.layout.item_my_profile_transplant_number,
        root, false
    ) as LinearLayout
    private val spTransplantNumber =
        view.findViewById<Spinner>(R.id.spTransplantNumber)
    private var initialValue: String? = null

    override fun populateFromBundle(bundle: Bundle) =
        populate(bundle.getString(STATE_TRANSPLANT_NUMBER))

    override fun populateFromModel(model: SurgicalProcedure) =
        populate(model.number.toString())

    override fun hasChanged(model: SurgicalProcedure): Boolean {
        // Blank maps to 0, so a model number of 0 with the blank item counts as unchanged;
        // selecting "3" against a model number of 3 also counts as unchanged.
        val transplantNumber = if (spTransplantNumber.selectedItem.toString().isEmpty()) {
            0
        } else {
            spTransplantNumber.selectedItem.toString().toInt()
        }

        return model.number != transplantNumber
    }

    override fun updateModel(model: SurgicalProcedure) {
        // Position 0 is the blank item, so it never overwrites the model, and only "1" to "5"
        // reach toInt.
        if (spTransplantNumber.selectedItemPosition > 0) {
            model.number = spTransplantNumber.selectedItem.toString().toInt()
        }
    }

    override fun updateBundle(bundle: Bundle) =
        bundle.putString(
            STATE_TRANSPLANT_NUMBER,
            spTransplantNumber.selectedItem.toString()
        )

    private fun populate(transplantNumber: String?) {
        initialValue = transplantNumber

        for (i in 0 until spTransplantNumber.count) {
            // A null string, as from a missing bundle key, matches no item and leaves the
            // selection unchanged.
            if (transplantNumber == spTransplantNumber.getItemAtPosition(i).toString()) {
                spTransplantNumber.setSelection(i)
            }
        }
    }

    companion object {
        private const val STATE_TRANSPLANT_NUMBER = "transplant-number"
    }

    init {
        val adapter =
            CustomArrayAdapter(context,
                android.R.layout.simple_spinner_dropdown_item,
                arrayListOf("", "1", "2", "3", "4", "5")
            )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spTransplantNumber.adapter = adapter
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }
}
