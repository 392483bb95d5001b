/*
 * Gathers the outstanding consents of all conditions in order of first appearance. When any
 * condition is vasculitis, it then drops the AVERT consents that do not match the patient's RKD
 * status.
 */
package com.dorlezo.transplantbuddy.consents

import com.dorlezo.transplantbuddy.api.models.Condition

object ConsentUtils {

    private const val AVERT_PAGE_10 = "AVERT Page10"
    private const val AVERT_PAGE_10B = "AVERT Page10b"
    private const val AVERT_RKD = "AVERT RKD"

    fun extractOutstandingConsents(rkdUser: Boolean, conditions: Array<Condition>): Collection<ConditionConsent> {
        val result = ArrayList<ConditionConsent>(0)
        for (condition in conditions) {
            for (consent in condition.type.outstandingConsents) {
                val consentForConditionType = ConditionConsent(condition.type, consent)
                // contains compares by ConditionConsent equality, so a later equal pair is skipped
                // and the first one keeps its place.
                if (!result.contains(consentForConditionType)) {
                    result.add(consentForConditionType)
                }
            }
        }

        // Example: with a vasculitis condition, an RKD user loses "AVERT Page10", while another
        // user loses "AVERT Page10b" and "AVERT RKD". Without vasculitis, the list is returned
        // unfiltered.
        val containsVasculitis = conditions.any { it.type.slug == "vasculitis" }
        return if (containsVasculitis) {
            if (rkdUser) {
                result.filter { it.consent.nameUK != AVERT_PAGE_10 }
            } else {
                result.filter { it.consent.nameUK != AVERT_PAGE_10B && it.consent.nameUK != AVERT_RKD }
            }
        } else {
            result
        }
    }

}
