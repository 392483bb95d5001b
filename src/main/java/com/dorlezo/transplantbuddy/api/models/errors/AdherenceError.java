/*
 * Collects per-field error messages for a drug adherence entry and can carry the related
 * DrugScheduleAdherence, which setAdherence attaches separately from the message arrays.
 */
package com.dorlezo.transplantbuddy.api.models.errors;

import com.dorlezo.transplantbuddy.api.models.DrugScheduleAdherence;

public class AdherenceError {
    String[] schedule;
    String[] taken;
    String[] timeTaken;

    DrugScheduleAdherence adherence = null;

    public String[] getSchedule() {
        return schedule;
    }

    public String[] getTaken() {
        return taken;
    }

    public String[] getTimeTaken() {
        return timeTaken;
    }

    /**
     * The arrays are checked in the order schedule, taken, timeTaken. For example, an empty
     * schedule and taken of ["late"] yield "late", and all null or empty arrays yield "No error".
     */
    public String getError() {
        if (schedule != null && schedule.length > 0) {
            return schedule[0];
        } else if (taken != null && taken.length > 0) {
            return taken[0];
        } else if (timeTaken != null && timeTaken.length > 0) {
            return timeTaken[0];
        }
        return "No error";
    }

    public DrugScheduleAdherence getAdherence() {
        return adherence;
    }

    public void setAdherence(DrugScheduleAdherence adherence) {
        this.adherence = adherence;
    }
}
