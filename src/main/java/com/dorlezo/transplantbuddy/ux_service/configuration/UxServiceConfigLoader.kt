/*
 * Contract for loading a value of type T from a Context and storing one.
 */
package com.dorlezo.transplantbuddy.ux_service.configuration

import android.content.Context

interface UxServiceConfigLoader<T> {
    fun loadConfig(context: Context): T
    fun storeConfig(context: Context, config: T)
}
