/*
 * Holds one table row: a date string, one or more measurement value strings, an optional text
 * colour and an id, all set only by the constructors and then read through getters.
 */
package com.dorlezo.transplantbuddy.my_data.table;

public class MeasurementItem {
    private String date;
    private String[] measurement;
    private Integer color;
    private Integer id;


    /**
     * Leaves the colour null, which the table adapter treats as keeping the layout's own text
     * colour.
     */
    public MeasurementItem(Integer id, String date, String[] measurement) {
        this(id, date, measurement, null);
    }


    public MeasurementItem(Integer id, String date, String[] measurement, Integer textColor) {
        this.date =date;
        this.measurement = measurement;
        this.color =textColor;
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public String[] getMeasurement() {
        return measurement;
    }

    public Integer getColor() {
        return color;
    }

    public Integer getId() {
        return id;
    }
}
