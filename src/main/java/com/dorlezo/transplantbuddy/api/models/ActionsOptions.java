/*
 * Holds the unit preference types that Gson reads from the JSON key POST. The constructor sets
 * them once and the getter only reads them back.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;

public class ActionsOptions {
    /**
     * Gson fills this field from the key POST, not from the field's own name.
     */
    @SerializedName("POST")
    private UnitPreferencesTypes unitPreferencesTypes;

    public ActionsOptions(UnitPreferencesTypes unitPreferencesTypes) {
        this.unitPreferencesTypes = unitPreferencesTypes;
    }

    public UnitPreferencesTypes getUnitPreferencesTypes() {
        return unitPreferencesTypes;
    }
}
