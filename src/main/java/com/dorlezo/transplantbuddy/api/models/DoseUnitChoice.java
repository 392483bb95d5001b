package com.dorlezo.transplantbuddy.api.models;

import com.dorlezo.transplantbuddy.api.models.choices.Choice;

/**
 * One dose unit offered by OPTIONS api/schedule/. The value is what Drug.setDoseUnit takes; the
 * spinner shows the display name, or the value when the server sends none.
 */
public class DoseUnitChoice extends Choice<String> {

    @Override
    public String toString() {
        return getDisplayName() != null ? getDisplayName() : getValue();
    }
}
