/*
 * Groups several field names under one label, so related fields can be shown as parts of one
 * question. The names are held as a string array, written with writeStringArray and rebuilt with
 * createStringArray.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SubQuestion implements Parcelable {

	private String[] fields;
	private String label;

	public SubQuestion(String[] fields, String label) {
		this.fields = fields;
		this.label = label;
	}

	public String[] getFields() {
		return fields;
	}

	public String getLabel() {
		return label;
	}

	// Parcelable
	// -----------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads back in this order: the names array first, then the label.
		dest.writeStringArray(this.fields);
		dest.writeString(this.label);
	}

	protected SubQuestion(Parcel in) {
		this.fields = in.createStringArray();
		this.label = in.readString();
	}

	public static final Parcelable.Creator<SubQuestion> CREATOR = new Parcelable.Creator<SubQuestion>() {
		public SubQuestion createFromParcel(Parcel source) {
			return new SubQuestion(source);
		}

		public SubQuestion[] newArray(int size) {
			return new SubQuestion[size];
		}
	};
}
