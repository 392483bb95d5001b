/*
 * Carries a step summary (count, target and average) read from JSON and passable as a Parcelable.
 * All three are Integer so a missing JSON value stays null; the getters for count and target
 * replace null with 0 and 8000 respectively and store that replacement in the field. Parcelling
 * writes each value with writeValue so nulls survive the round trip.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StepsSummary implements  Parcelable{
    @SerializedName("step_count")
    Integer count;

    @SerializedName("step_target")
    Integer target;

    @SerializedName("average_steps")
    Integer average;

    /**
     * Fallback for getTarget: a null target makes getTarget return 8000, and that value is then
     * kept in the field.
     */
    private final int defaultTarget = 8000;

    public void writeToParcel(Parcel dest, int flags) {
        // Nullable values, read back by the Parcel constructor in the same order
        dest.writeValue(this.count);
        dest.writeValue(this.target);
        dest.writeValue(this.average);
    }

    StepsSummary(Parcel parcel) {
        count = (Integer) parcel.readValue(Integer.class.getClassLoader());
        target = (Integer) parcel.readValue(Integer.class.getClassLoader());
        average = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public Integer getCount() {
        if (count == null) count = new Integer(0);
        return count;
    }

    public Integer getTarget() {
        if (target == null) target = new Integer(defaultTarget);
        return target;
    }

    public void setTarget(Integer target) {
        this.target = target;
    }

    public static final Creator<StepsSummary> CREATOR = new Creator<StepsSummary>() {
        public StepsSummary createFromParcel(Parcel source) {
            return new StepsSummary(source);
        }

        public StepsSummary[] newArray(int size) {
            return new StepsSummary[size];
        }
    };
}
