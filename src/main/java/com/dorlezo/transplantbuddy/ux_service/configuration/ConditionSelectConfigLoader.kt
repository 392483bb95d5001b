/*
 * Builds the list of conditions offered during onboarding by filtering the condition types already
 * held by OnBoardingActivity. loadConfig reads two string-array resources of slugs and passes them
 * to getUpdatedConditionTypes.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity

class ConditionSelectConfigLoader : UxServiceConfigLoader<Array<ConditionType>> {

    /**
     * context must itself be an OnBoardingActivity, because the helper casts it directly.
     */
    override fun loadConfig(context: Context): Array<ConditionType> {
        val supportedConditions = context.resources.getStringArray(R.array.supported_conditions)
        val unsupportedConditions =
            context.resources.getStringArray(R.array.unsupported_conditions)
        return getUpdatedConditionTypes(
            supportedConditions,
            unsupportedConditions,
            context
        )
    }

    private fun getUpdatedConditionTypes(
        supportedTypes: Array<String>,
        unsupportedTypes: Array<String>,
        context: Context
    ): Array<ConditionType> {
        val allTypes = (context as OnBoardingActivity).conditionTypes
        // The allow-list takes precedence. When supported_conditions has any entry,
        // unsupported_conditions is ignored. Example: supported ["copd"] returns only the copd
        // type, even if copd also appears in unsupported.
        val updatedTypes = if (supportedTypes.isNotEmpty()) {
            allTypes.filter {
                supportedTypes.contains(
                    it.slug
                )
            }.toTypedArray()
        } else {
            // With both arrays empty, every condition type is kept.
            allTypes.filter {
                !unsupportedTypes.contains(
                    it.slug
                )
            }.toTypedArray()
        }
        return updatedTypes
    }

    override fun storeConfig(
        context: Context,
        config: Array<ConditionType>
    ) {
        // Unsupported
    }
}
