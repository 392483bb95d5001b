package com.dorlezo.transplantbuddy.event_bus;

import com.squareup.otto.Bus;

/**
 * The one Otto bus of the app. It checks that posts come from the main thread; background code
 * hands its events to a main-thread Handler first (see BluetoothDeviceService).
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
