package com.dorlezo.transplantbuddy.event_bus;

/**
 * Posted when a pulse-oximeter reading is over; BluetoothDeviceService then pauses broadcasting
 * pulse-oximeter readings.
 */
public class MeasurementFinishedEvent {
}
