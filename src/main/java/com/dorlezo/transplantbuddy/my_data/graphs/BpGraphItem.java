/*
 * A graph item that carries two series, systolic and diastolic, in place of the base class's
 * single entry list. It can be shown only when each series has at least two points, which is
 * stricter than the base rule of one entry.
 */
package com.dorlezo.transplantbuddy.my_data.graphs;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

public class BpGraphItem extends GraphItem{

    private ArrayList<Entry> systolicEntries;
    private ArrayList<Entry> diastolicEntries;

    public BpGraphItem(ArrayList<Entry> systolicEntries, ArrayList<Entry> diastolicEntries,
                       String title, int icon, String[] requestedMeasurements, String trackingIdentifier) {
        // The base entries are null, so getEntries returns null for this type and the two series
        // have their own getters.
        super(null, title, icon, requestedMeasurements, trackingIdentifier);
        this.systolicEntries = systolicEntries;
        this.diastolicEntries = diastolicEntries;
    }

    public ArrayList<Entry> getSystolicEntries() {
        return systolicEntries;
    }

    public ArrayList<Entry> getDiastolicEntries() {
        return diastolicEntries;
    }

    @Override
    public boolean canBePresented(){
        return systolicEntries != null && systolicEntries.size() > 1 &&
                diastolicEntries != null && diastolicEntries.size() > 1;
    }
}
