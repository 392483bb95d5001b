/*
 * Wraps the DrugScheduleOptions found under the JSON key POST; ScheduleOptions holds this object
 * under its actions key.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class ScheduleActions {
    @SerializedName("POST")
    private DrugScheduleOptions scheduleOptions;

    public ScheduleActions(DrugScheduleOptions scheduleOptions) {
        this.scheduleOptions = scheduleOptions;
    }

    public DrugScheduleOptions getScheduleOptions() {
        return scheduleOptions;
    }
}
