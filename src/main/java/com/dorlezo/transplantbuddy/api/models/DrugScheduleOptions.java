/*
 * Wraps a single Drug reference, set once at construction and read back unchanged.
 */
package com.dorlezo.transplantbuddy.api.models;

public class DrugScheduleOptions {
    private Drug drug;

    public DrugScheduleOptions(Drug drug) {
        this.drug = drug;
    }

    public Drug getDrug() {
        return drug;
    }
}
