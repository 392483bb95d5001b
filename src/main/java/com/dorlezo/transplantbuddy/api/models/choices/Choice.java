/*
 * Generic option that pairs a JSON "value" with a "display_name". Subclasses fix the value type,
 * equality compares only the value, and printing shows only the label.
 */
package com.dorlezo.transplantbuddy.api.models.choices;

import com.google.gson.annotations.SerializedName;

public class Choice<T> {

    @SerializedName("value")
    private T value;

    @SerializedName("display_name")
    private String displayName;

    public Choice(T value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public Choice() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        // Labels are ignored, and a null value makes this false even when an object is compared
        // with itself.
        return (o instanceof Choice && value != null && value.equals(((Choice<?>) o).value));
    }
}
