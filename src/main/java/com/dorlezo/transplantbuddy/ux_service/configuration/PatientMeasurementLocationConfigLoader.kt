/*
 * Returns a flag from the patient's conditions: true when they include ipf, vasculitis or
 * lung-transplant, false otherwise, including for an empty list. storeConfig does nothing.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class PatientMeasurementLocationConfigLoader : UxServiceConfigLoader<Boolean> {

    override fun storeConfig(context: Context, config: Boolean) {

    }

    override fun loadConfig(context: Context): Boolean {
        val application = context.applicationContext as TransplantApplication
        val conditions = application.accountManager.conditions
        return conditions.contains("ipf") ||
                conditions.contains("vasculitis") ||
                conditions.contains("lung-transplant")
    }
}
