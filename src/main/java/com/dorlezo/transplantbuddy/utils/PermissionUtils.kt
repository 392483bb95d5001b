/*
 * Answers permission and system-setting questions against one stored Context. It reports whether
 * fine-location and camera permissions are granted, whether a location provider is on, and whether
 * the app may post notifications. Each check reads current state at call time and caches nothing,
 * so callers can ask again after the user changes settings.
 */
package com.dorlezo.transplantbuddy.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class PermissionUtils(private val context: Context) {

    fun hasAccessFineLocationPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    fun isLocationEnabled(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Location counts as enabled if either the network provider or the GPS provider is on.
        val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

        return networkEnabled || gpsEnabled
    }

    fun isCameraPermitted(): Boolean {
        return (androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
    }

    fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
