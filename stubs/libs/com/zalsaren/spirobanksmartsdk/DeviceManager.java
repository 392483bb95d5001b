// Stand-in for the spirometer/oximeter SDK com.zalsaren.spirobanksmartsdk: not served by any registry here; the device is not rebuilt.
package com.zalsaren.spirobanksmartsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Finds and connects the devices put in range with setDevicesInRange, in place of a Bluetooth
 * scan, and remembers the last connected one across runs. Its callbacks come on the main looper.
 */
public class DeviceManager {

    private static final String PREFS = "spirobanksmartsdk";
    private static final List<Device> inRange = new CopyOnWriteArrayList<>();
    private static DeviceManager instance;

    private volatile DeviceManagerCallback callback;
    private Device connected;

    /** The devices that discovery finds and connect reaches; none takes all away. */
    public static void setDevicesInRange(Device... devices) {
        inRange.clear();
        inRange.addAll(Arrays.asList(devices));
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void setDeviceManagerCallback(DeviceManagerCallback callback) {
        this.callback = callback;
    }

    public void startDiscovery(Context context) {
        List<Runnable> calls = new ArrayList<>();
        for (Device device : inRange) {
            calls.add(toCallback(cb -> cb.deviceDiscovered(device.getDeviceInfo())));
        }
        inTurn(calls);
    }

    public void connect(Context context, DeviceInfo deviceInfo) {
        Device found = null;
        for (Device device : inRange) {
            if (device.getDeviceInfo().equals(deviceInfo)) {
                found = device;
            }
        }
        final Device device = found;
        if (device == null) {
            inTurn(Collections.singletonList(toCallback(cb -> cb.deviceConnectionFailed(deviceInfo))));
            return;
        }
        connected = device;
        prefs(context).edit().putString("name", deviceInfo.getName())
                .putString("serialNumber", deviceInfo.getSerialNumber()).apply();
        inTurn(Collections.singletonList(toCallback(cb -> cb.deviceConnected(device))));
    }

    public void disconnect() {
        final Device device = connected;
        connected = null;
        if (device == null) {
            return;
        }
        device.stop();
        inTurn(Collections.singletonList(toCallback(cb -> cb.deviceDisconnected(device))));
    }

    public DeviceInfo getLastConnectedDeviceInfo(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("name")) {
            return null;
        }
        return new DeviceInfo(prefs.getString("name", null), prefs.getString("serialNumber", null));
    }

    public void requestFineLocationPermission(Context context, int requestCode) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    /** The call made on the callback set when it runs, if any. */
    private Runnable toCallback(Consumer<DeviceManagerCallback> call) {
        return () -> {
            DeviceManagerCallback cb = callback;
            if (cb != null) {
                call.accept(cb);
            }
        };
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs the calls on the main looper, each in its own message posted after the previous one
     * ran, so that what the app posts from one call runs before the next (as with a real device,
     * whose reports come apart in time).
     */
    static void inTurn(List<Runnable> calls) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Iterator<Runnable> next = calls.iterator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (next.hasNext()) {
                    next.next().run();
                    handler.post(this);
                }
            }
        });
    }
}
