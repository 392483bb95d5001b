/*
 * Gson model of the nested "data" object of an air quality response, filled from JSON by matching
 * @SerializedName keys rather than Java field names. Scalar readings sit directly on the object,
 * while time, city and iaqi become static nested classes, and Iaqi holds its own nested Pm25
 * reading. After parsing, each class is read through plain getters, and its toString prints nested
 * objects through their own toString.
 */
package com.dorlezo.transplantbuddy.api.models.air_quality;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The "data" object of an air quality response.
 */
public class AirQualityData {

    /**
     * When a key is absent from the JSON, Gson leaves int fields such as this one at 0 and object
     * fields at null.
     */
    @SerializedName("idx")
    private int idx;

    @SerializedName("aqi")
    private int aqi;

    @SerializedName("time")
    private Time time;

    @SerializedName("city")
    private City city;

    @SerializedName("iaqi")
    private Iaqi iaqi;

    public int getIdx() {
        return idx;
    }

    public int getAqi() {
        return aqi;
    }

    public Time getTime() {
        return time;
    }

    public City getCity() {
        return city;
    }

    public Iaqi getIaqi() {
        return iaqi;
    }

    @Override
    public String toString() {
        return "AirQualityData{" +
                "idx=" + idx +
                ", aqi=" + aqi +
                ", time=" + time +
                ", city=" + city +
                ", iaqi=" + iaqi +
                '}';
    }

    public static class Time {
        @SerializedName("s")
        private String s;

        @SerializedName("tz")
        private String tz;

        public String getS() {
            return s;
        }

        public String getTz() {
            return tz;
        }

        @Override
        public String toString() {
            return "Time{" +
                    "s='" + s + '\'' +
                    ", tz='" + tz + '\'' +
                    '}';
        }
    }

    public static class City {
        /**
         * This holds the raw JSON array of numbers, with its length and order exactly as the
         * response gives them.
         */
        @SerializedName("geo")
        private double[] geo;

        @SerializedName("name")
        private String name;

        @SerializedName("url")
        private String url;

        public String getName() {
            return name;
        }

        public double[] getGeo() {
            return geo;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "City{" +
                    "name='" + name + '\'' +
                    ", geo=" + Arrays.toString(geo) +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    public static class Iaqi {
        @SerializedName("pm25")
        private Pm25 pm25;

        public Pm25 getPm25() {
            return pm25;
        }

        @Override
        public String toString() {
            return "Iaqi{" +
                    "pm25=" + pm25 +
                    '}';
        }

        /**
         * This is the third level of nesting: the JSON path data.iaqi.pm25.v ends in this int.
         */
        public static class Pm25 {
            @SerializedName("v")
            private int v;

            public int getV() {
                return v;
            }

            @Override
            public String toString() {
                return "Pm25{" +
                        "v=" + v +
                        '}';
            }
        }
    }
}
