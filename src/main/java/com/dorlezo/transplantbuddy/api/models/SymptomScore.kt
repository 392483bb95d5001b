/*
 * One patient's score for one symptom at a time string, serialized under the KEY_ constants and
 * usable as a home card item.
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem

class SymptomScore(
    @SerializedName(KEY_PATIENT)
    val patient: Int,
    @SerializedName(KEY_SYMPTOM)
    val symptom: Int,
    @SerializedName(KEY_SCORE)
    val score: Int,
    @SerializedName(KEY_TIME)
    val time: String,
): BaseModel(), HomeCardItem {
    override fun toString(): String {
        return "SymptomScore(patient=$patient, symptom=$symptom, score=$score, time=$time)"
    }

    /**
     * These key names feed the SerializedName annotations above, so each JSON key is defined in
     * one place.
     */
    companion object {
        const val KEY_PATIENT = "patient"
        const val KEY_SYMPTOM = "symptom"
        const val KEY_SCORE = "score"
        const val KEY_TIME = "time"
    }
}
