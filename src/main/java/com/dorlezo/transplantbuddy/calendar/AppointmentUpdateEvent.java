/*
 * Wraps a changed Appointment and an int update type in a ModelEvent; CalendarFragment's bus
 * subscriber reloads the selected month when one arrives.
 */
package com.dorlezo.transplantbuddy.calendar;

import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;

/**
 * Event for Appointment updated events.
 *
 */
public class AppointmentUpdateEvent extends ModelEvent<Appointment> {
    public AppointmentUpdateEvent(Appointment model, int updateType) {
        super(model, updateType);
    }
}
