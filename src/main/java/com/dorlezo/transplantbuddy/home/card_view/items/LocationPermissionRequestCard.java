/*
 * Home card whose only action sends a click on to a DeviceLocationManager, which is asked to
 * request location permission.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.dorlezo.transplantbuddy.home.DeviceLocationManager;

public class LocationPermissionRequestCard implements HomeCardItem {
    private final DeviceLocationManager deviceLocationManager;

    public LocationPermissionRequestCard(FragmentActivity activity) {
        this.deviceLocationManager = new DeviceLocationManager(activity,
                new DeviceLocationManager.OnLastLocationListener() {
                    @Override
                    public void onSuccess(Location lastKnownLocation) {
                    }

                    @Override
                    public void onFailed() {
                    }
                });
    }

    /**
     * Permission handling is left entirely to the manager; this card keeps no state of its own.
     */
    public void resolveClick() {
        deviceLocationManager.requestPermission();
    }
}
