/*
 * Describes one graph: its entry series, title, icon, requested measurement names, tracking
 * identifier, and optional coloured ranges added later through setRanges. canBePresented decides
 * whether there is enough data to show, and subclasses such as BpGraphItem override it. The static
 * strings name graphs, and the float constants are shared threshold values.
 */
package com.dorlezo.transplantbuddy.my_data.graphs;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

public class GraphItem {

    /**
     * The identifiers mix hyphens and underscores, so they must be matched exactly as written.
     */
    public static final String IDENTIFIER_GRAPH_DIARROHEA = "covid19-diarrohea";
    public static final String IDENTIFIER_GRAPH_BREATHLESSNESS = "covid19-breathlessness";
    public static final String IDENTIFIER_GRAPH_HEART_RATE = "heart-rate";
    public static final String IDENTIFIER_GRAPH_BLOOD_PRESSURE = "blood-pressure";
    public static final String IDENTIFIER_GRAPH_PULSE_OX = "pulse-ox";
    public static final String IDENTIFIER_GRAPH_TEMPERATURE = "temperature";


    public static final String IDENTIFIER_GRAPH_DRY_WEIGHT = "dry_weight";
    public static final String IDENTIFIER_GRAPH_HEMOGLOBIN = "hemoglobin";
    public static final String IDENTIFIER_GRAPH_PHOSPHATE = "phosphate";
    public static final String IDENTIFIER_GRAPH_GFR = "kidney-function";
    public static final String IDENTIFIER_GRAPH_CNI_THROUGH = "tacrolimus";
    public static final String IDENTIFIER_GRAPH_WHITE_CELLS = "white-cells";
    public static final String IDENTIFIER_GRAPH_CREATININE = "creatinine";

    public static final String IDENTIFIER_GRAPH_DYSPNEA = "breathlessness";
    public static final String IDENTIFIER_GRAPH_FEV1 = "fev1";
    public static final String IDENTIFIER_GRAPH_FVC = "fvc";
    public static final String IDENTIFIER_GRAPH_FEV1_FVC = "fev1_fvc";
    public static final String IDENTIFIER_GRAPH_PERCENT_PREDICTED_FEV1 = "percent_predicted_fev1";
    public static final String IDENTIFIER_GRAPH_PERCENT_PREDICTED_FVC = "percent_predicted_fvc";
    public static final String IDENTIFIER_GRAPH_FEF25_75 = "fef2575";
    public static final String IDENTIFIER_GRAPH_PEF = "pef";
    public static final String IDENTIFIER_GRAPH_BLOOD_GLUCOSE = "blood-glucose";
    public static final String IDENTIFIER_GRAPH_WEIGHT = "weight";
    public static final String IDENTIFIER_GRAPH_PSA = "psa";
    public static final String IDENTIFIER_GRAPH_CRP = "crp";
    public static final String IDENTIFIER_GRAPH_ESR = "esr";
    public static final String IDENTIFIER_GRAPH_OXYGENE_RATE = "oxygen-rate";
    public static final String IDENTIFIER_GRAPH_SPUTUM_VOLUME = "sputum-volume";

    public final static float SYSTOLIC_RED = 140;
    public final static float SYSTOLIC_AMBER = 130;

    public static final float CNI_RED_MIN = 3;
    public static final float CNI_GREEN_MAX = 8;
    /**
     * CNI_RED_MAX sits 0.01 above CNI_GREEN_MAX, so the two limits never coincide.
     */
    public static final float CNI_RED_MAX = 8.01f;

    private ArrayList<Entry> entries;
    private String title;
    private int icon;
    /**
     * Stays null until setRanges is called, and CustomLineChart draws no bands for a null list.
     */
    private ArrayList<Range> ranges;
    private String[] requestedMeasurements;
    private String trackingIdentifier;

    public GraphItem(ArrayList<Entry> entries, String title, int icon, String[] requestedMeasurements, String trackingIdentifier) {
        this.entries = entries;
        this.title = title;
        this.icon = icon;
        this.requestedMeasurements = requestedMeasurements;
        this.trackingIdentifier = trackingIdentifier;
    }

    public ArrayList<Entry> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public ArrayList<Range> getRanges() {
        return ranges;
    }

    public void setRanges(ArrayList<Range> ranges) {
        this.ranges = ranges;
    }

    public String[] getRequestedMeasurements() {
        return requestedMeasurements;
    }

    public String getTrackingIdentifier() {
        return trackingIdentifier;
    }

    /**
     * One entry is enough here, while a null or empty list gives false.
     */
    public boolean canBePresented(){
        return this.entries != null && this.entries.size() >= 1;
    }
}
