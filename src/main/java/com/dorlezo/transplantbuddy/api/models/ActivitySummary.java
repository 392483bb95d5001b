/*
 * Groups a step summary with walking and cycling distance summaries read from JSON, and passes
 * them between Android components as a Parcelable. writeToParcel and the Parcel constructor move
 * the three nested summaries in the same order. The step getters and getDistance fall back to zero
 * when a summary is missing, so they never return null for an absent summary.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ActivitySummary implements Parcelable {
    @SerializedName("steps")
    StepsSummary steps;

    @SerializedName("distance_walking")
    DistanceSummary distanceWalking;

    @SerializedName("distance_cycling")
    DistanceSummary distanceCycling;

    public static final Creator<ActivitySummary> CREATOR = new Creator<ActivitySummary>() {
        @Override
        public ActivitySummary createFromParcel(Parcel in) {
            return new ActivitySummary(in);
        }

        @Override
        public ActivitySummary[] newArray(int size) {
            return new ActivitySummary[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order steps, walking, cycling must match the reads in the Parcel constructor; both
        // distances share a type, so swapping them would silently exchange the values.
        parcel.writeParcelable(steps, i);
        parcel.writeParcelable(distanceWalking, i);
        parcel.writeParcelable(distanceCycling, i);
    }

    ActivitySummary(Parcel in) {
        steps = in.readParcelable(StepsSummary.class.getClassLoader());
        distanceWalking = in.readParcelable(DistanceSummary.class.getClassLoader());
        distanceCycling = in.readParcelable(DistanceSummary.class.getClassLoader());
    }

    /**
     * Falls back to 0 when no steps summary was received.
     */
    public Integer getSteps() {
        Integer steps = new Integer(0);
        if (this.steps != null) steps = this.steps.getCount();
        return steps;
    }

    public Integer getTargetSteps() {
        Integer targetSteps = new Integer(0);
        if (steps != null) targetSteps = steps.getTarget();
        return targetSteps;
    }

    /**
     * Adds the cycling and walking values and counts a missing summary as nothing; for example,
     * walking 2.5 with no cycling summary gives 2.5.
     */
    public Float getDistance() {
        Float distance = new Float(0);
        if (distanceCycling != null) distance += distanceCycling.getValue();
        if (distanceWalking != null) distance += distanceWalking.getValue();
        return distance;
    }

    /**
     * Takes the target from the walking summary alone, so distanceWalking has to be present.
     */
    public Float getTargetDistance() {
        return distanceWalking.getTarget();
    }

    /**
     * Writes one target into both distance summaries, so both have to be present.
     */
    public void setDistanceTarget(Float target) {
        distanceWalking.setTarget(target);
        distanceCycling.setTarget(target);
    }

    public void setStepsTarget(Integer target) {
        this.steps.setTarget(target);
    }
}
