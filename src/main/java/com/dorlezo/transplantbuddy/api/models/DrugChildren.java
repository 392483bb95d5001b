/*
 * Wraps the dose_unit JSON object nested under a drug's children, giving access to its DoseUnit
 * choices.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class DrugChildren {
    @SerializedName("dose_unit")
    private DoseUnit unit;

    public DrugChildren(DoseUnit unit) {
        this.unit = unit;
    }

    public DoseUnit getUnit() {
        return unit;
    }
}
