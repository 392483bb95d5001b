/*
 * Holds only public string constants, each a lowercase snake_case text naming one kind of patient
 * reading or, for the first, location coordinates.
 */
package com.dorlezo.transplantbuddy.api.models.patient_measurement;

public class PatientMeasurementKeys {


    /**
     * Every value in the class is distinct, so each constant names one reading; a new constant
     * needs a text not already used here.
     */
    public static final String KEY_LOCATION_COORDINATES = "location_coordinates";
    public static final String KEY_DRY_WEIGHT = "dry_weight";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_BLOOD_GLUCOSE = "blood_glucose";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_OXYGEN_RATE = "oxygen_rate";
    public static final String KEY_PULSE_OX = "pulse_ox";
    public static final String KEY_CNI_TROUGH = "cni_trough";
    public static final String KEY_CREATININE = "creatinine";
    public static final String KEY_GFR = "gfr";
    public static final String KEY_BP_SYSTOLIC = "bp_systolic";
    public static final String KEY_BP_DIASTOLIC = "bp_diastolic";
    /**
     * The combined bp key is separate text from the systolic and diastolic keys, so a reading
     * stored under one is not found under the others.
     */
    public static final String KEY_BP = "bp";
    public static final String KEY_HEART_RATE = "heart_rate";
    public static final String KEY_VIRAL_LOAD = "viral_load";


    public static final String KEY_HEMOGLOBIN = "hemoglobin";
    public static final String KEY_WHITE_CELLS = "white_cells";
    public static final String KEY_ESR = "esr";
    public static final String KEY_CRP = "crp";
    public static final String KEY_PHOSPHATE = "phosphate";
    public static final String KEY_PSA = "psa";
    /**
     * Names and values differ in form here: KEY_FEV_1 holds fev1 with no underscore, so match
     * incoming text by value, not by constant name.
     */
    public static final String KEY_FEV_1 = "fev1";
    public static final String KEY_FEV_1_FVC = "fev1_fvc";
    public static final String KEY_PERCENT_PREDICTED_FEV1 = "percent_predicted_fev1";
    public static final String KEY_PERCENT_PREDICTED_FVC = "percent_predicted_fvc";
    public static final String KEY_FEV_6 = "fev6";
    public static final String KEY_FEV_25_75 = "fev25_75";
    public static final String KEY_PEF = "pef";
    public static final String KEY_FVC = "fvc";

    public static final String KEY_SPUTUM_VOLUME = "sputum_volume";
    public static final String KEY_BREATHLESSNESS = "breathlessness";
    public static final String KEY_DIARRHOEA = "diarrhoea";
    public static final String KEY_DYSPNEA = "dyspnea";



}
