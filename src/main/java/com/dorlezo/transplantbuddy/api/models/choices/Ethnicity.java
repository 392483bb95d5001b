/*
 * Ethnicity option carrying a string value and a label, made Parcelable for Android. The static
 * CREATOR is the entry point the platform uses: it hands single objects to the Parcel constructor
 * and arrays to newArray.
 */
package com.dorlezo.transplantbuddy.api.models.choices;

import android.os.Parcel;
import android.os.Parcelable;

public class Ethnicity extends Choice<String> implements Parcelable {

    public Ethnicity(String value, String displayName) {
        super(value, displayName);
    }

    protected Ethnicity(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Ethnicity> CREATOR = new Creator<Ethnicity>() {
        @Override
        public Ethnicity createFromParcel(Parcel in) {
            return new Ethnicity(in);
        }

        @Override
        public Ethnicity[] newArray(int size) {
            return new Ethnicity[size];
        }
    };
}
