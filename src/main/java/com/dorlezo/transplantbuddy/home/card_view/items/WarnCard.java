/*
 * Holds the single property string shown by a warning home card.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

public class WarnCard implements HomeCardItem {
    private String property;

    public WarnCard(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
