/*
 * Holds one injection record whose Gson field names come from the key constants;
 * DystoniaInjectionSerializer reuses these keys and writes the injection type as its id.
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

class DystoniaInjection(@SerializedName(KEY_PATIENT) var patient: Int? = null,
                        @SerializedName(KEY_DATE) var date: String? = null,
                        @SerializedName(KEY_INJECTION_TYPE) var injectionType: InjectionType? = null
) : BaseModel() {

    /**
     * Constant Keys for this Model
     */
    companion object {
        const val KEY_PATIENT = "patient"
        const val KEY_DATE = "date"
        const val KEY_INJECTION_TYPE = "injection_type"
    }
}
