/*
 * Derives one flag from the account's conditions: loadConfig is true only when covid-19 is listed.
 * storeConfig ignores its argument, so nothing overrides the flag.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication

class ResultsFragmentConfigLoader : UxServiceConfigLoader<Boolean> {

    override fun storeConfig(context: Context, config: Boolean) {

    }

    override fun loadConfig(context: Context): Boolean {
        val application = context.applicationContext as TransplantApplication
        val conditions = application.accountManager.conditions
        return conditions.contains("covid-19")
    }
}
