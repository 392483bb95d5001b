/*
 * Wraps a changed PatientMeasurement and an int update type in a ModelEvent; nothing here reads or
 * checks the update type.
 */
package com.dorlezo.transplantbuddy.calendar;

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;

/**
 * Event for Patient Measurement updated events.
 *
 */
public class MeasurementUpdateEvent extends ModelEvent<PatientMeasurement> {
    public MeasurementUpdateEvent(PatientMeasurement model, int updateType) {
        super(model, updateType);
    }
}
