/*
 * Bus event carrying the outcome of a Bluetooth pairing attempt: the device, whether it succeeded,
 * and an optional error message that DeviceListFragment.onDevicePaired shows on failure.
 */
package com.dorlezo.transplantbuddy.bluetooth.device_list;

import android.bluetooth.BluetoothDevice;

public class DevicePairEvent {

    public final BluetoothDevice device;
    public final boolean success;
    public final String errorMessage;

    /**
     * Leaves errorMessage null.
     */
    public DevicePairEvent(BluetoothDevice device, boolean success) {
        this(device, success, null);
    }

    public DevicePairEvent(BluetoothDevice device, boolean success, String errorMessage) {
        this.device = device;
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return device.toString();
    }

}
