/*
 * Supplies the action keys for the FAB menu, letting a saved choice override the condition-based
 * presets. storeConfig writes the keys to shared preferences as one comma-joined string.
 * loadConfig returns that saved list when there is one; otherwise it picks a preset from the
 * account's conditions, and for covid-19 accounts it also checks for a paired pulse oximeter. Keys
 * must not contain commas, because loading splits on them.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils

class FabMenuItemsConfigLoader : UxServiceConfigLoader<List<String>> {

    override fun storeConfig(
        context: Context,
        config: List<String>
    ) {
        // An empty config stores "", which loadConfig treats as no saved value, so it falls back
        // to the presets.
        val result = config.joinToString(",")
        (context.applicationContext as TransplantApplication).sharedPreferences.edit()
            .putString(SHARED_PREFS_KEY, result).apply()
    }

    override fun loadConfig(context: Context): List<String> {
        val application = context.applicationContext as TransplantApplication
        val listFromSharedPrefs =
            application.sharedPreferences.getString(SHARED_PREFS_KEY, null)
        if (!listFromSharedPrefs.isNullOrEmpty()) {
            return listFromSharedPrefs.split(',')
        }
        val accountManager = application.accountManager
        val conditions = accountManager.getConditions()
        // Any of these five slugs selects lungList. They are tested before kidney-transplant and
        // covid-19, so for example ["copd", "covid-19"] gets lungList.
        return if (conditions.contains("ipf") || conditions.contains("lung-transplant") ||
            conditions.contains("cystic-fibrosis") || conditions.contains("asthma") ||
            conditions.contains("copd")
        ) {
            lungList
        } else if (conditions.contains("kidney-transplant")) {
            kidneyTransplantList
        } else if (conditions.contains("covid-19")) {
            // The paired variant appends add_pulse_ox, giving five keys instead of four.
            val hasPulseOxPaired =
                BluetoothUtils.hasPairedPulseOximeter(application.sharedPreferences)
            if (hasPulseOxPaired) {
                covid19ListPulseOx
            } else {
                covid19List
            }
        } else {
            // Fallback for accounts with no matching slug, so a preset is always returned when
            // nothing is saved.
            defaultList
        }
    }

    companion object {
        /**
         * Preference key shared by storeConfig and loadConfig.
         */
        const val SHARED_PREFS_KEY = "fab_menu_items"
        private val defaultList = listOf(
            "add_medication",
            "add_data_manually",
            "add_friend",
            "add_journal_entry",
            "add_appointment"
        )
        private val lungList = listOf(
            "add_data_manually",
            "add_zalsaren",
            "add_medication",
            "add_mmrc",
            "add_pulse_ox",
            "add_appointment",
            "add_journal_entry",
            "add_friend"

        )
        private val kidneyTransplantList = listOf(
            "add_data_qr_code",
            "add_data_manually",
            "add_appointment",
            "add_medication",
            "add_journal_entry",
            "add_friend"
        )
        private val covid19List = listOf(
            "add_data_manually",
            "add_medication",
            "add_breathlessness",
            "add_diarrhoea"
        )
        /**
         * Declared after covid19List because it copies that list during companion initialisation;
         * declaring it earlier would read covid19List before it is set.
         */
        private val covid19ListPulseOx = covid19List.toMutableList().apply { add("add_pulse_ox") }.toList()
    }
}
