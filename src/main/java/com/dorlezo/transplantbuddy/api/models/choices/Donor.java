/*
 * Donor option with a string value, marked Parcelable so Android can pass it between components.
 * The CREATOR rebuilds single instances through the protected Parcel constructor and builds arrays
 * for bulk reads.
 */
package com.dorlezo.transplantbuddy.api.models.choices;

import android.os.Parcel;
import android.os.Parcelable;

public class Donor extends Choice<String> implements Parcelable {

    public Donor(String value, String displayName) {
        super(value, displayName);
    }

    protected Donor(Parcel in) {
    }

    @Override
    public int describeContents() {
        // Zero means the contents include no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Donor> CREATOR = new Creator<Donor>() {
        @Override
        public Donor createFromParcel(Parcel in) {
            return new Donor(in);
        }

        @Override
        public Donor[] newArray(int size) {
            return new Donor[size];
        }
    };
}
