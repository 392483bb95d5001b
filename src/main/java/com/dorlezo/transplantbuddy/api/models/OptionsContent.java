/*
 * Pairs a label with an array of Preferences choices, read from the JSON keys label and choices;
 * the setter stores the array reference it is given.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.models.choices.Preferences;

public class OptionsContent {
    @SerializedName("label")
    private String label;

    @SerializedName("choices")
    private Preferences[] choices;

    public OptionsContent(String label, Preferences[] choices) {
        this.label = label;
        this.choices = choices;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Preferences[] getChoices() {
        return choices;
    }

    public void setChoices(Preferences[] choices) {
        this.choices = choices;
    }
}
