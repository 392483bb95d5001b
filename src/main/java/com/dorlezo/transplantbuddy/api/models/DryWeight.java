/*
 * Holds a patient's dry weight at a given time, read from JSON with the value under dry_weight and
 * parcelled after BaseModel's fields. It has no ORMLite table annotation.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DryWeight extends BaseModel {

    /**
     * A Float, so a missing value stays null.
     */
    @SerializedName("dry_weight")
    private Float value;
    private String time;

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public DryWeight(String time, float value) {
        this.time = time;
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue records the type along with the value, so a null round-trips; readValue in
        // the Parcel constructor uses the Float class loader to restore it.
        dest.writeValue(this.value);
        dest.writeString(this.time);
    }

    public DryWeight() {
        super();
    }

    protected DryWeight(Parcel in) {
        super(in);
        this.value = (Float) in.readValue(Float.class.getClassLoader());
        this.time = in.readString();
    }

    public static final Parcelable.Creator<DryWeight> CREATOR = new Parcelable.Creator<DryWeight>() {
        @Override
        public DryWeight createFromParcel(Parcel source) {
            return new DryWeight(source);
        }

        @Override
        public DryWeight[] newArray(int size) {
            return new DryWeight[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
