/*
 * Holds a distance walked against a target, read from JSON with the value under the distance key
 * and parcelled as two doubles. Null fields are filled lazily: the value becomes 0 and the target
 * becomes 10, both when read through the getters and when written to a Parcel.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DistanceSummary implements Parcelable {
    private final double defaultTarget = 10D;
    @SerializedName("distance")
    private Float value;
    private Float target;

    DistanceSummary(Parcel p) {
        // values are written as doubles in writeToParcel
        value = (float) p.readDouble();
        target = (float) p.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nulls are written as 0 and 10, so after a round trip through a Parcel both fields are
        // non-null.
        dest.writeDouble(value!=null ? value : 0D);
        dest.writeDouble(target!=null ? target : defaultTarget);
    }

    public static final Parcelable.Creator<DistanceSummary> CREATOR = new Parcelable.Creator<DistanceSummary>() {
        @Override
        public DistanceSummary createFromParcel(Parcel in) {
            return new DistanceSummary(in);
        }

        @Override
        public DistanceSummary[] newArray(int size) {
            return new DistanceSummary[size];
        }
    };

    public Float getValue() {
        if (value==null){
            // Stores 0 in the field, so later calls skip the null check.
            value = (float) 0D;
        }
        return value;

    }

    public Float getTarget() {
        if (target==null){
            target = (float) defaultTarget;
        }
        return target;
    }

    public void setTarget(Float target) {
        this.target = target;
    }
}
