/*
 * Carries a page's array of field names through a Parcel: writeToParcel writes the array, and
 * CREATOR rebuilds a Page through the protected constructor.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Groups field names of a form onto one page.
 */
public class Page implements Parcelable {

	private String[] fields;

	// Parcelable
	// -----------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(this.fields);
	}

	protected Page(Parcel in) {
		// Reads back the one array writeToParcel wrote; a null array comes back as null.
		this.fields = in.createStringArray();
	}

	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel source) {
			return new Page(source);
		}

		public Page[] newArray(int size) {
			return new Page[size];
		}
	};
}
