/*
 * Pairs a field name with a layout string for that field; both stay null when the no-argument
 * constructor is used. Being Parcelable lets it travel inside a parcelled FormStyle.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Layout implements Parcelable {

	// attributes
	private String field;
	private String layout;

	public Layout(){

	}

	public Layout(String field, String layout){
		this.field = field;
		this.layout = layout;
	}

	public String getField() {
		return field;
	}

	public String getLayout() {
		return layout;
	}


	// Parcelable
	// -----------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field name goes first and the layout second; the Parcel constructor reads them in that
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.field);
		dest.writeString(this.layout);
	}

	protected Layout(Parcel in) {
		this.field = in.readString();
		this.layout = in.readString();
	}

	public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
		public Layout createFromParcel(Parcel source) {
			return new Layout(source);
		}

		public Layout[] newArray(int size) {
			return new Layout[size];
		}
	};
}
