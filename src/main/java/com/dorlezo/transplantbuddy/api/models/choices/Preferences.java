/*
 * Preference option as a string-valued Choice with a display label.
 */
package com.dorlezo.transplantbuddy.api.models.choices;

public class Preferences extends Choice<String> {

    public Preferences(String value, String displayName) {
        super(value, displayName);
    }
}
