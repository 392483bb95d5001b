/*
 * Binds a spinner of treatment types to a Condition's treatmentType id. When populated from a
 * model, the wanted id is stored first and the options are then fetched from the API by the
 * condition's type id. The response builds the adapter with a blank leading entry and then calls
 * populate to select the stored id. Restoring from a Bundle stores the saved id and selects it
 * against whatever adapter is already set, so before any fetch has filled the spinner there are no
 * items and nothing gets selected. Saving writes the selected item's id back only when a real
 * entry is chosen.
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
import com.dorlezo.transplantbuddy.api.models.Condition
import com.dorlezo.transplantbuddy.api.models.TreatmentType
import com.dorlezo.transplantbuddy.my_profile.CustomArrayAdapter
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

class MyProfileTreatmentTypeComponent(
    context: Context,
    root: ViewGroup,
    private val volleySingleton: VolleySingleton,
    private val errorListener: com.android.volley.Response.ErrorListener
) : MyProfileComponent<Condition, LinearLayout>(context, root) {

    companion object {
        private const val STATE_TREATMENT_TYPE: String = "treatment-type"
    }

    private val spTreatmentType: Spinner
    /**
     * Id to select once items exist. It is set before fetchSubTypes or populate runs, so the
     * asynchronous response can still find it.
     */
    private var initialTreatmentTypeId: Int? = null

    override val view: LinearLayout = LayoutInflater.from(context).inflate(
        R.layout.item_my_profile_treatment_type,
        root,
        false
    ) as LinearLayout

    override val modelType: Class<Condition> = Condition::class.java

    init {
        this.spTreatmentType = view.findViewById(R.id.spTreatmentType)
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }

    override fun populateFromBundle(bundle: Bundle) {
        val treatmentType = bundle.getParcelable<TreatmentType>(STATE_TREATMENT_TYPE)
        initialTreatmentTypeId = treatmentType?.id
        populate()
    }

    override fun populateFromModel(model: Condition) {
        initialTreatmentTypeId = model.treatmentType
        val type = model.type
        fetchSubTypes(type.id)
    }

    override fun hasChanged(model: Condition): Boolean {
        // An empty spinner has no selected item, and that case counts as unchanged.
        val selectedTreatmentType = spTreatmentType.selectedItem as TreatmentType? ?: return false
        return model.treatmentType != selectedTreatmentType.id
    }

    override fun updateModel(model: Condition) {
        // Position 0 is the blank entry, so choosing it leaves the model's existing treatmentType
        // as it was.
        if (spTreatmentType.selectedItemPosition > 0) {
            val id = (spTreatmentType.selectedItem as TreatmentType).id
            model.treatmentType = id
        }
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putParcelable(STATE_TREATMENT_TYPE, spTreatmentType.selectedItem as TreatmentType?)
    }

    /**
     * The request goes through the shared Volley queue and completes later. Failures go to the
     * errorListener supplied by the caller, and the spinner keeps its previous adapter.
     */
    private fun fetchSubTypes(conditionTypeId: Int) {
        val url = String.format(
            ApiConstants.TREATMENT_TYPE_API,
            conditionTypeId
        )
        val request = ModelRequest(url, Array<TreatmentType>::class.java,
            com.android.volley.Response.Listener { models ->
                val treatmentTypes = ArrayList(models.asList())

                // Blank first entry so that no treatment type is selected by default
                val emptyTreatmentType = TreatmentType()
                emptyTreatmentType.name = ""
                treatmentTypes.add(0, emptyTreatmentType)

                val adapter = CustomArrayAdapter(context,
                    android.R.layout.simple_spinner_item,
                    treatmentTypes)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spTreatmentType.adapter = adapter

                // Selection must follow the adapter assignment, because before that the spinner
                // has no items to match against the stored id.
                populate()
            },
            errorListener
        )
        volleySingleton.add(request)
    }

    private fun populate() {
        // Checks every item and selects each match, so if several items share the id, the last one
        // stays selected.
        for (i in 0 until spTreatmentType.count) {
            val itemAtPosition = spTreatmentType.getItemAtPosition(i) as TreatmentType
            if (itemAtPosition.id == initialTreatmentTypeId) {
                spTreatmentType.setSelection(i)
            }
        }
    }
}
