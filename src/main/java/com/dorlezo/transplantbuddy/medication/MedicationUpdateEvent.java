/*
 * Carries one schedule or an array of schedules, together with an int type code, on the event bus.
 */
package com.dorlezo.transplantbuddy.medication;

import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;

public class MedicationUpdateEvent extends ModelEvent<DrugSchedule> {

    public MedicationUpdateEvent(DrugSchedule data, int type) {
        super(data, type);
    }

    public MedicationUpdateEvent(DrugSchedule[] dataItems, int type) {
        super(dataItems, type);
    }
}
