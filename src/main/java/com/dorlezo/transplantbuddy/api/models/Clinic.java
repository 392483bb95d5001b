/*
 * Parcels a clinic as the BaseModel fields followed by its name and reads them back in the same
 * order; toString gives the name, so a list of clinics shows it.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A clinic of a Hospital; parcelled inside the hospital's clinic list.
 */
public class Clinic extends BaseModel {
    public static final Parcelable.Creator<Clinic> CREATOR = new Parcelable.Creator<Clinic>() {
        @Override
        public Clinic createFromParcel(Parcel in) {
            return new Clinic(in);
        }

        @Override
        public Clinic[] newArray(int size) {
            return new Clinic[size];
        }
    };

    private String name;

    protected Clinic(Parcel in) {
        // Must come before reading the name, matching writeToParcel's super call first.
        super(in);
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
