// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

/**
 * What a connected device reports during a test or a firmware update. The stand-in calls it on
 * the main looper; the app accepts any thread.
 */
public interface DeviceCallback {

    void testStarted(Device device);

    void testRestarted(Device device);

    void testStopped(Device device);

    /** isTestStarted is true for the first sample of a test. */
    void flowUpdated(Device device, float flowFiltered, int ellapsedTime, boolean isTestStarted);

    void flowFT_MonitorUpdated(float ftMonitor);

    void resultsUpdated(ResultsFvc results);

    void resultsUpdated(ResultsPefFev1 results);

    void resultsUpdated(ResultsOxy results);

    void oximetryValuesUpdated(int spo2, int pulseRate, int pi, Device.OximetryWarnings warnings, boolean signalQuality);

    void OximetryPletismographicValuesUpdated(double spo2, int ellapsedTime, int waveLength);

    void softwareUpdateProgress(float progress, Device.UpdateStatus status, String errorDescription);
}
