/*
 * Top of the schedule-options JSON: the actions object maps to ScheduleActions, whose POST entry
 * carries the DrugScheduleOptions.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class ScheduleOptions {
    @SerializedName("actions")
    private ScheduleActions scheduleActions;

    public ScheduleOptions(ScheduleActions scheduleActions) {
        this.scheduleActions = scheduleActions;
    }

    public ScheduleActions getScheduleActions() {
        return scheduleActions;
    }
}
