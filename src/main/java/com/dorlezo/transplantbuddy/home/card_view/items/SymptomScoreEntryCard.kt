/*
 * Card that holds a mutable list of symptoms still to be scored, treating the first element as the
 * current one.
 */
package com.dorlezo.transplantbuddy.home.card_view.items

import android.content.Context

import com.dorlezo.transplantbuddy.api.models.Symptom

class SymptomScoreEntryCard @JvmOverloads constructor(val context: Context, var symptoms: MutableList<Symptom> = mutableListOf()) : HomeCardItem {

    fun currentSymptom(): Symptom? {
        // An empty list yields null rather than an index exception, so callers must handle the
        // no-symptom case.
        return if (symptoms.isEmpty()) null else symptoms[0];
    }

    fun currentSymptomName (): String? {
        return currentSymptom()?.name
    }

    fun hasRemainingSymptoms (): Boolean {
        return symptoms.isNotEmpty()
    }
}
