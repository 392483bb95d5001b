package com.dorlezo.transplantbuddy.bluetooth.device_list;

import android.bluetooth.BluetoothDevice;

/**
 * Posted by BluetoothDeviceService for each device found while scanning.
 */
public class DeviceDiscoveredEvent {
    private final BluetoothDevice device;

    public DeviceDiscoveredEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
