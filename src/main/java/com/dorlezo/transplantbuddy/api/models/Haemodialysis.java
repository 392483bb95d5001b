/*
 * Dialysis schedule and readings for a patient: Gson fills the nested data, weight, feedback and
 * dry weight, while callers may set time, days, condition and dry weight. Parcelling writes the
 * BaseModel state first, then time, days, condition and dry weight, and the Parcel constructor
 * reads them back in that exact order.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;

import java.util.Arrays;

public class Haemodialysis extends BaseModel {
	public static final Parcelable.Creator<Haemodialysis> CREATOR = new Parcelable.Creator<Haemodialysis>(){
		@Override
		public Haemodialysis createFromParcel(Parcel in){
			return new Haemodialysis(in);
		}

		@Override
		public Haemodialysis[] newArray(int size){
			return new Haemodialysis[size];
		}
	};
	@SerializedName("haemodialysis_data")
	HaemodialysisData haemodialysisData;
	@SerializedName("weight")
	PatientMeasurement weightMeasurement;
	Feedback feedback;
	private String time;
	private Integer[] days;
	private int condition;
	@SerializedName("dry_weight")
	private DryWeight dryWeight;

	public HaemodialysisData getHaemodialysisData(){
		return haemodialysisData;
	}

	public PatientMeasurement getWeight(){
		return weightMeasurement;
	}

	public Feedback getFeedback(){
		return feedback;
	}

	public String getTime(){
		return time;
	}

	public void setTime(String time){
		this.time = time;
	}

	public Integer[] getDays(){
		return days;
	}

	public void setDays(Integer[] days){
		this.days = days;
	}

	public int getCondition(){
		return condition;
	}

	public void setCondition(int condition){
		this.condition = condition;
	}

	public DryWeight getDryWeight(){
		return dryWeight;
	}

	public void setDryWeight(DryWeight dryWeight){
		this.dryWeight = dryWeight;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(this.time);
		// writeArray records each Integer with a type tag; a null array is written as a marker and
		// reads back as null.
		dest.writeArray(this.days);
		dest.writeInt(this.condition);
		dest.writeParcelable(this.dryWeight, flags);
	}

	public Haemodialysis(){
	}

	protected Haemodialysis(Parcel in){
		super(in);
		this.time = in.readString();
		// readArray always yields an Object[], so copy it into an Integer[]
		Object[] dayValues = in.readArray(Integer[].class.getClassLoader());
		// Example: days {1, 3, 5} arrive as Object[] {1, 3, 5} and become Integer[] {1, 3, 5}; a
		// null array stays null.
		this.days = dayValues == null ? null : Arrays.copyOf(dayValues, dayValues.length, Integer[].class);
		this.condition = in.readInt();
		// dryWeight is read with its own class loader, matching writeParcelable above; a null
		// written value reads back as null.
		this.dryWeight = in.readParcelable(DryWeight.class.getClassLoader());
	}

	@Override
	public int describeContents(){
		return 0;
	}
}
