/*
 * A hospital with its clinics, group number and code, parcelled after its BaseModel state;
 * toString returns the name, or null when no name is set.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Hospital extends BaseModel {
	public static final Parcelable.Creator<Hospital> CREATOR = new Parcelable.Creator<Hospital>(){
		@Override
		public Hospital createFromParcel(Parcel in){
			return new Hospital(in);
		}

		@Override
		public Hospital[] newArray(int size){
			return new Hospital[size];
		}
	};

	private String name;
	private List<Clinic> clinics;
	private int group;
	private String code;

	public Hospital(String name, List<Clinic> clinics, int group, String code){
		this.name = name;
		this.clinics = clinics;
		this.group = group;
		this.code = code;
	}

	public String getName(){
		return name;
	}

	public List<Clinic> getClinics(){
		return clinics;
	}

	public String getCode(){
		return code;
	}

	public int getGroup(){
		return group;
	}

	@Override
	public String toString(){
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(this.name);
		// writeTypedList writes each Clinic through its own writeToParcel; the constructor
		// rebuilds them with Clinic.CREATOR, and a null list reads back as null.
		dest.writeTypedList(this.clinics);
		dest.writeInt(this.group);
		dest.writeString(this.code);
	}

	/**
	 * Reads name, clinics, group, code in the order they were written; shifting one read misaligns
	 * every read after it.
	 */
	protected Hospital(Parcel in){
		super(in);
		this.name = in.readString();
		this.clinics = in.createTypedArrayList(Clinic.CREATOR);
		this.group = in.readInt();
		this.code = in.readString();
	}

	@Override
	public int describeContents(){
		return 0;
	}
}
