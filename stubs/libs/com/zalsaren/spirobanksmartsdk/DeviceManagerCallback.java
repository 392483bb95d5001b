// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * Discovery and connection events, called on the main looper.
 */
public interface DeviceManagerCallback {

    void deviceDiscovered(DeviceInfo deviceInfo);

    void deviceConnected(Device device);

    void deviceDisconnected(Device device);

    void deviceConnectionFailed(DeviceInfo deviceInfo);

    void bluetoothLowEnergieIsNotSupported();

    void bluetoothIsPoweredOFF();

    void accessFineLocationPermissionRequired();

    void locationEnabledRequired();
}
