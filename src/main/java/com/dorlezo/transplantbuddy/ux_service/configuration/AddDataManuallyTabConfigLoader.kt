/*
 * Decides whether the manual data-entry tab applies to the account: loadConfig returns true unless
 * covid-19 is among the conditions, and storeConfig ignores its input.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class AddDataManuallyTabConfigLoader : UxServiceConfigLoader<Boolean> {

    override fun loadConfig(context: Context): Boolean {
        val transplantApplication = context.applicationContext as TransplantApplication
        val accountManager = transplantApplication.accountManager
        val conditions = accountManager.getConditions()
        // True for an empty condition list.
        return !conditions.contains("covid-19")
    }

    override fun storeConfig(
        context: Context,
        config: Boolean
    ) {
        // Unsupported
    }
}
