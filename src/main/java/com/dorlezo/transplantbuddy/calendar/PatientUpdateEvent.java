/*
 * Wraps a changed Patient and an int update type in a ModelEvent, passing both unchanged to its
 * constructor.
 */
package com.dorlezo.transplantbuddy.calendar;

import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;

/**
 * Event for Patient updated events.
 *
 */
public class PatientUpdateEvent extends ModelEvent<Patient> {
    public PatientUpdateEvent(Patient model, int updateType) {
        super(model, updateType);
    }
}
