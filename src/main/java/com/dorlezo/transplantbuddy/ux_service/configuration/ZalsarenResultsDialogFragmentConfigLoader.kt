/*
 * Returns true exactly when the account manager's conditions include "cystic-fibrosis", the
 * condition that yields the percent-predicted keys in ZalsarenResultsConfigLoader.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context
import com.dorlezo.transplantbuddy.TransplantApplication

class ZalsarenResultsDialogFragmentConfigLoader: UxServiceConfigLoader<Boolean> {

    override fun loadConfig(context: Context): Boolean {
        return (context.applicationContext as TransplantApplication).accountManager.conditions.contains("cystic-fibrosis")
    }

    override fun storeConfig(context: Context, config: Boolean) {

    }
}
