/*
 * Returns false exactly when the application's account manager lists "covid-19" among the
 * conditions, and true otherwise, reading it afresh on each call.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context
import com.dorlezo.transplantbuddy.TransplantApplication

class ShareMyDataConfigLoader: UxServiceConfigLoader<Boolean> {

    override fun loadConfig(context: Context): Boolean {
        return !(context.applicationContext as TransplantApplication).accountManager.conditions.contains("covid-19")
    }

    override fun storeConfig(context: Context, config: Boolean) {

    }
}
