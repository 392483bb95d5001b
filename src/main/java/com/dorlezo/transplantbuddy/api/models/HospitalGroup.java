/*
 * A named group of hospitals with a country number and code. Parcelling a group carries its
 * hospitals and, through each hospital, their clinics, so the whole tree is rebuilt on the
 * receiving side.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class HospitalGroup extends BaseModel {
	public static final Parcelable.Creator<HospitalGroup> CREATOR = new Parcelable.Creator<HospitalGroup>(){
		@Override
		public HospitalGroup createFromParcel(Parcel in){
			return new HospitalGroup(in);
		}

		@Override
		public HospitalGroup[] newArray(int size){
			return new HospitalGroup[size];
		}
	};

	private String name;
	private int country;
	private String code;
	private List<Hospital> hospitals;

	public HospitalGroup(String name, int country, List<Hospital> hospitals, String code){
		this.name = name;
		this.country = country;
		this.hospitals = hospitals;
		this.code = code;
	}

	public String getName(){
		return name;
	}

	public int getCountry(){
		return country;
	}

	public String getCode(){
		return code;
	}

	public List<Hospital> getHospitals(){
		return hospitals;
	}

	/**
	 * Returns the name, or null when none is set.
	 */
	@Override
	public String toString(){
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// Parcel order is name, country, code, hospitals, which differs from the constructor's
		// argument order; only the Parcel constructor below needs to match it.
		super.writeToParcel(dest, flags);
		dest.writeString(name);
		dest.writeInt(country);
		dest.writeString(code);
		dest.writeTypedList(hospitals);
	}

	protected HospitalGroup(Parcel in){
		super(in);
		this.name = in.readString();
		this.country = in.readInt();
		this.code = in.readString();
		this.hospitals = in.createTypedArrayList(Hospital.CREATOR);
	}

	@Override
	public int describeContents(){
		return 0;
	}
}
