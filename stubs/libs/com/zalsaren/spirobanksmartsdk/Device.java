// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A spirometer that reports the readings it was given (see setReadings) instead of measuring.
 * Its callbacks come on the main looper, one message after another.
 */
public class Device {

    public enum TestType { Fvc, PefFev1 }

    public enum UpdateStatus { Updating, UpdateComplete, UpdateError }

    /** Oximetry warnings: only passed through by the app; the stand-in reports no oximetry. */
    public static class OximetryWarnings {
    }

    /** Firmware is sent in blocks of this many bytes, one progress report each. */
    private static final int UPDATE_BLOCK = 4096;

    private final DeviceInfo deviceInfo;
    private final String softwareVersion;
    private float[] flows = new float[0];
    private int[] elapsedTimes = new int[0];
    private ResultsFvc resultsFvc;
    private ResultsPefFev1 resultsPefFev1;
    private volatile DeviceCallback callback;
    /** Counts started procedures; a later one or a disconnect ends the reports of an earlier one. */
    private volatile int run;

    public Device(DeviceInfo deviceInfo, String softwareVersion) {
        this.deviceInfo = deviceInfo;
        this.softwareVersion = softwareVersion;
    }

    /**
     * What the next tests report: the filtered flow (in the device's units, a hundredth of a
     * litre per second) at each elapsed time, then the results of the test type asked for. With
     * no flow the user did not blow, and a test only starts and stops; a null result is not sent.
     */
    public void setReadings(float[] flows, int[] elapsedTimes, ResultsFvc resultsFvc, ResultsPefFev1 resultsPefFev1) {
        if (flows.length != elapsedTimes.length) {
            throw new IllegalArgumentException("one elapsed time per flow sample");
        }
        this.flows = flows.clone();
        this.elapsedTimes = elapsedTimes.clone();
        this.resultsFvc = resultsFvc;
        this.resultsPefFev1 = resultsPefFev1;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setDeviceCallback(DeviceCallback callback) {
        this.callback = callback;
    }

    /** turbineTimeout (seconds to wait for a blow) has no use with given readings. */
    public void startTest(Context context, TestType type, byte turbineTimeout) {
        List<Consumer<DeviceCallback>> steps = new ArrayList<>();
        steps.add(cb -> cb.testStarted(this));
        for (int i = 0; i < flows.length; i++) {
            final float flow = flows[i];
            final int time = elapsedTimes[i];
            final boolean first = i == 0;
            steps.add(cb -> cb.flowUpdated(this, flow, time, first));
        }
        final ResultsFvc fvc = resultsFvc;
        final ResultsPefFev1 pefFev1 = resultsPefFev1;
        if (flows.length > 0 && type == TestType.Fvc && fvc != null) {
            steps.add(cb -> cb.resultsUpdated(fvc));
        } else if (flows.length > 0 && type == TestType.PefFev1 && pefFev1 != null) {
            steps.add(cb -> cb.resultsUpdated(pefFev1));
        }
        steps.add(cb -> cb.testStopped(this));
        report(steps);
    }

    /** Sends the firmware block by block; no data ends in UpdateError. */
    public void startSoftwareUpdateProcedure(Context context, byte[] data) {
        List<Consumer<DeviceCallback>> steps = new ArrayList<>();
        if (data == null || data.length == 0) {
            steps.add(cb -> cb.softwareUpdateProgress(0f, UpdateStatus.UpdateError, "No firmware data"));
        } else {
            for (int sent = 0; sent < data.length; sent += UPDATE_BLOCK) {
                final float progress = 100f * sent / data.length;
                steps.add(cb -> cb.softwareUpdateProgress(progress, UpdateStatus.Updating, null));
            }
            steps.add(cb -> cb.softwareUpdateProgress(100f, UpdateStatus.UpdateComplete, null));
        }
        report(steps);
    }

    /** Ends the reports of the running procedure (the device was disconnected). */
    void stop() {
        run++;
    }

    private void report(List<Consumer<DeviceCallback>> steps) {
        final int thisRun = ++run;
        List<Runnable> calls = new ArrayList<>();
        for (Consumer<DeviceCallback> step : steps) {
            calls.add(() -> {
                DeviceCallback cb = callback;
                if (cb != null && run == thisRun) {
                    step.accept(cb);
                }
            });
        }
        DeviceManager.inTurn(calls);
    }
}
