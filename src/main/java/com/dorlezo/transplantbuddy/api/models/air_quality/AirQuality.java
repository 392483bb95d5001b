/*
 * Air quality response parsed by Gson, pairing a "status" string with the nested "data" object.
 */
package com.dorlezo.transplantbuddy.api.models.air_quality;

import com.google.gson.annotations.SerializedName;

public class AirQuality {

    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private AirQualityData airQualityData;

    public String getStatus() {
        return status;
    }

    public AirQualityData getAirQualityData() {
        return airQualityData;
    }

    /**
     * This is a substring test, not equality, so a status of "ok" passes.
     */
    public boolean isValidData() {
        return status.contains("ok");
    }

    @Override
    public String toString() {
        return "AirQuality{" +
                "status='" + status + '\'' +
                ", airQualityData=" + airQualityData +
                '}';
    }
}
