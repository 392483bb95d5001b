/*
 * Wraps an array of drug schedules for a medication home card.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

import com.dorlezo.transplantbuddy.api.models.DrugSchedule;

public class MedicationCardItem implements HomeCardItem{
    private final DrugSchedule[] schedules;

    public MedicationCardItem(DrugSchedule[] schedules) {
        this.schedules = schedules;
    }

    public DrugSchedule[] getSchedules() {
        return schedules;
    }

    /**
     * The array must not be null; a zero-length array counts as empty.
     */
    public boolean isEmpty() {
        return schedules.length == 0;
    }
}
