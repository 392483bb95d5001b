package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

/**
 * Model class for an actively tracked symptom
 */
class ActivelyTrackedSymptom(@SerializedName(KEY_PATIENT) var patient: Int? = null,
                             @SerializedName(KEY_SYMPTOM) var symptom: Int? = null) : BaseModel() {

    /**
     * Constant data content for an ActivelyTrackedSymptom
     */
    companion object {
        /**
         * These keys are the JSON field names Gson uses, so renaming them changes the API payload.
         */
        const val KEY_PATIENT = "patient"
        const val KEY_SYMPTOM = "symptom"
    }
}
