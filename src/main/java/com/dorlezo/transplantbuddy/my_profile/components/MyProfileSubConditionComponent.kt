package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Condition
import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.my_profile.CustomArrayAdapter
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

/**
 * This [MyProfileComponent] handles the populating of a [Spinner] containing a list of
 * [ConditionType]s for a given [Condition's][Condition] [type][ConditionType.id], used for the
 * "Vasculitis" field.
 */
class MyProfileSubConditionComponent(
        context: Context,
        root: ViewGroup,
        private val volleySingleton: VolleySingleton,
        private val errorListener: Response.ErrorListener
) : MyProfileComponent<Condition, LinearLayout>(context, root) {

    override val modelType = Condition::class.java

    override val view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_sub_condition, root, false) as LinearLayout
    private val spVasculitis = view.findViewById(R.id.spVasculitis) as Spinner

    /**
     * Kept until the spinner has items, because populate() can only select among the items it
     * holds.
     */
    private var initialConditionSubTypeId: Int? = null

    override fun populateFromBundle(bundle: Bundle) {
        // grab the previously selected initial condition type ID, this can be null
        val conditionType: ConditionType? = bundle.getParcelable(STATE_VASCULITIS)
        initialConditionSubTypeId = conditionType?.id
        // If sub types have not been fetched yet the spinner is empty and nothing is selected
        // here.
        populate()
    }

    override fun populateFromModel(model: Condition) {
        // grab the initial condition sub type ID, this can be null
        initialConditionSubTypeId = model.subType
        // grab the condition type
        val conditionType = model.type
        // fetch the sub types
        fetchSubTypes(conditionType.id)
    }

    /**
     * Position 0 is the blank placeholder, so a blank choice counts as unchanged and never clears
     * the model's sub type.
     */
    override fun hasChanged(model: Condition): Boolean {
        // if the position of the selected item is 0 (which corresponds to the empty list item), the user hasn't
        // changed their selected value
        if (spVasculitis.selectedItemPosition > 0) {
            // get the initial condition sub type ID
            val initialConditionTypeId = model.subType
            // get the selected condition type ID
            val selectedConditionSubTypeId = (spVasculitis.selectedItem as ConditionType).id
            // return whether the initial condition type ID doesn't equal the selected condition type ID
            return initialConditionTypeId == null || initialConditionTypeId != selectedConditionSubTypeId
        }
        return false
    }

    override fun updateModel(model: Condition) {
        // if the position of the selected item is 0 (which corresponds to the empty list item), the user hasn't
        // changed their selected value
        if (spVasculitis.selectedItemPosition > 0) {
            // the user has changed their selected value, update the model
            val newCondition = spVasculitis.selectedItem as ConditionType
            // A placeholder selection leaves the existing subType as it is.
            model.subType = newCondition.id
        }
    }

    override fun updateBundle(bundle: Bundle) {
        // the spinner has no items until the sub types have been fetched
        bundle.putParcelable(STATE_VASCULITIS, spVasculitis.selectedItem as ConditionType?)
    }

    /**
     * Populates [spVasculitis] with a list of sub-types from the API.
     *
     * @param conditionTypeId
     * The [ConditionType's][ConditionType] ID that we should fetch [ConditionType's][ConditionType] for.
     */
    private fun fetchSubTypes(conditionTypeId: Int) {
        // The Int is written as decimal text into the path, e.g. 7 gives
        // ".../condition_type/7/sub_types/".
        val url = String.format(ApiConstants.CONDITION_SUBTYPES_API, conditionTypeId)
        val volleyRequest = ModelRequest(
                url,
                emptyArray<ConditionType>().javaClass,
                Response.Listener { subConditions ->
                    val conditionSubTypeList = ArrayList(subConditions.asList())

                    // A blank entry at index 0 shifts every fetched item down by one. For example,
                    // 3 sub types give a count of 4, with the first real one at position 1.
                    val emptyConditionSubType = ConditionType()
                    emptyConditionSubType.name = ""
                    conditionSubTypeList.add(0, emptyConditionSubType)

                    val arrayAdapter = CustomArrayAdapter(context, android.R.layout.simple_spinner_item, conditionSubTypeList)
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spVasculitis.adapter = arrayAdapter

                    // Runs after the adapter is set, because selection needs the items in place.
                    populate()
                },
                errorListener
        )
        // The request runs asynchronously. On error only errorListener runs, and the spinner keeps
        // its previous items.
        volleySingleton.add(volleyRequest)
    }

    /**
     * Populates [spVasculitis] to use the previously selected condition [subtype][ConditionType].
     */
    private fun populate() {
        // iterate through all of the spinner items and select the one that matches [initialConditionSubTypeId]
        for (i in 0 until spVasculitis.count) {
            // get the item at this index
            val item = spVasculitis.getItemAtPosition(i) as ConditionType
            // get the sub condition type ID
            val conditionSubTypeId = item.id
            // if [initialConditionSubTypeId] is null, we do not need to perform any other actions
            if (initialConditionSubTypeId != null) {
                // determine whether the [initialConditionSubTypeId] is equal to the [conditionSubTypeId]
                if (conditionSubTypeId == initialConditionSubTypeId) {
                    // The loop does not break, so when IDs repeat the last match is selected.
                    spVasculitis.setSelection(i)
                }
            }
        }
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }

    companion object {
        private val STATE_VASCULITIS = "vasculitis"
    }
}
