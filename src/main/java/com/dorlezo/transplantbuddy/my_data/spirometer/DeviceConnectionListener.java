/*
 * Hands the connected device to a screen that then drives it.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import com.zalsaren.spirobanksmartsdk.Device;

public interface DeviceConnectionListener {
    void setDevice(Device device);
}
