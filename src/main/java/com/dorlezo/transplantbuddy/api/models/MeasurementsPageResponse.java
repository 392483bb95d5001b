/*
 * Holds one page of patient measurements from a paginated API response: the results list plus the
 * next-page link inherited from PageResponse.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;

import java.util.ArrayList;

public class MeasurementsPageResponse extends PageResponse {

    public MeasurementsPageResponse(){};
    ArrayList<PatientMeasurement> results;


    public ArrayList<PatientMeasurement> getResults() {
        return results;
    }

    public String getNextPageURL() {
        return nextPageUrl;
    }

}
