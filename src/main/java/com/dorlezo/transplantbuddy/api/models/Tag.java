package com.dorlezo.transplantbuddy.api.models;

/**
 * A health-journal tag from api/health_journal_tags/: its name and the category whose page lists
 * it. Whether it is chosen for the entry being edited is kept only on the device.
 */
public class Tag {

    private String name;
    private String category;
    private transient boolean added;

    public Tag(String name, String category) {
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    @Override
    public String toString() {
        return name;
    }
}
