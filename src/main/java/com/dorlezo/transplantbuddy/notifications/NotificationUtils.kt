/*
 * Reads the user's reminder settings from the default shared preferences: sound URI, vibration and
 * continuous sound. Each value is read fresh on every access.
 */
package com.dorlezo.transplantbuddy.notifications

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.dorlezo.transplantbuddy.utils.Utils

class NotificationUtils(val context: Context) {

    private val preferenceManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * When the setting is unset, the default is the URI of the raw resource "origin". Vibration
     * defaults to on and continuous sound to off.
     */
    val notificationSound: String
        get() = preferenceManager.getString("reminder-sound", Utils.uriFromRaw(context, "origin").toString())
                ?: throw NullPointerException()

    fun shouldVibrate(): Boolean {
        return preferenceManager.getBoolean("vibrate", true)
    }

    fun isContinuousSound(): Boolean {
        return preferenceManager.getBoolean("continuous", false)
    }
}
