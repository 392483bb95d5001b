/*
 * Step totals for a patient, read from snake_case JSON keys by Gson and offered as a home card
 * item; it can also be rebuilt from a Parcel via CREATOR.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

/**
 * Aggregate fitness summary for a patient.
 */
public class FitnessSummary implements HomeCardItem, Parcelable {
	public static final Creator<FitnessSummary> CREATOR = new Creator<FitnessSummary>(){
		@Override
		public FitnessSummary createFromParcel(Parcel in){
			return new FitnessSummary(in);
		}

		@Override
		public FitnessSummary[] newArray(int size){
			return new FitnessSummary[size];
		}
	};
	@SerializedName("step_count")
	int stepCount;
	@SerializedName("step_target")
	int stepTarget;
	@SerializedName("average_steps")
	int averageSteps;

	public FitnessSummary(int stepCount, int stepTarget, int averageSteps){
		this.stepCount = stepCount;
		this.stepTarget = stepTarget;
		this.averageSteps = averageSteps;
	}

	public int getStepCount(){
		return stepCount;
	}

	public int getMonthlyAverage(){
		return averageSteps;
	}

	public int getStepTarget(){
		return stepTarget;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i){
		// Parcel order is stepCount, averageSteps, stepTarget, which is not the declaration order;
		// the Parcel constructor reads in this same order, so 5000, 4200 and 8000 come back into
		// the right fields.
		parcel.writeInt(stepCount);
		parcel.writeInt(averageSteps);
		parcel.writeInt(stepTarget);
	}

	@Override
	public int describeContents(){
		return 0;
	}

	protected FitnessSummary(Parcel in){
		stepCount = in.readInt();
		averageSteps = in.readInt();
		stepTarget = in.readInt();
	}
}
