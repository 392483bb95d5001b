/*
 * Holds the dose unit choices that a Drug reaches through DrugChildren.
 */
package com.dorlezo.transplantbuddy.api.models;

public class DoseUnit {
    private DoseUnitChoice [] choices;

    public DoseUnit(DoseUnitChoice [] choices) {
        this.choices = choices;
    }

    public DoseUnitChoice[] getChoices() {
        return choices;
    }
}
