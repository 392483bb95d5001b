/*
 * Implements every device SDK callback as a method that does nothing, so whatever device event
 * arrives is dropped. Installing it on a device detaches the previous listener without leaving a
 * null callback in place; FirmwareUpdateFragment does this in onDestroy so late events cannot
 * reach a destroyed screen. Extending it lets a listener override only the events it needs.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceCallback;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsOxy;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

public class EmptyDeviceCallback implements DeviceCallback {

    @Override
    public void OximetryPletismographicValuesUpdated(double spo2, int ellapsedTime, int waveLength) {

    }

    @Override
    public void flowFT_MonitorUpdated(float ftMonitor) {
    }

    @Override
    public void flowUpdated(Device device, float flowFiltered,
                            int ellapsedTime, boolean isTestStarted) {
    }

    @Override
    public void oximetryValuesUpdated(int spo2, int pulseRate, int pi, Device.OximetryWarnings warnings, boolean signalQuality) {

    }

    @Override
    public void resultsUpdated(ResultsFvc results) {
    }

    @Override
    public void resultsUpdated(ResultsOxy results) {

    }

    @Override
    public void resultsUpdated(ResultsPefFev1 results) {
    }

    @Override
    public void softwareUpdateProgress(float progress, Device.UpdateStatus status,
                                       String errorDescription) {
    }

    @Override
    public void testRestarted(Device device) {
    }

    @Override
    public void testStarted(Device device) {
    }

    @Override
    public void testStopped(Device device) {
    }
}
