/*
 * Returns the air-quality flag for the account. It is true when the conditions include any of ipf,
 * vasculitis, lung-transplant, asthma or copd, and false otherwise, including for an empty list.
 * storeConfig discards its argument.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class AirQualityConfigLoader : UxServiceConfigLoader<Boolean> {

    /**
     * Needs an application context that is a TransplantApplication.
     */
    override fun loadConfig(context: Context): Boolean {
        val transplantApplication = context.applicationContext as TransplantApplication
        val accountManager = transplantApplication.accountManager
        val conditions = accountManager.getConditions()
        return conditions.contains("ipf") || conditions.contains("vasculitis")
                || conditions.contains("lung-transplant")
                || conditions.contains("asthma")
                || conditions.contains("copd")
    }

    override fun storeConfig(
        context: Context,
        config: Boolean
    ) {
        // Unsupported
    }
}
