/*
 * Parcels a choice answer as two strings, value then display name, which CREATOR reads back in the
 * same order.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.api.models.choices.Choice;

/**
 * One answer of a choice question: value is what is submitted, displayName what the list shows
 * through toString.
 */
public class QuestionChoice extends Choice<String> implements Parcelable {

	public QuestionChoice(String value, String displayName) {
		super(value, displayName);
	}

	// Parcelable
	// -----------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getValue());
		dest.writeString(getDisplayName());
	}

	public static final Parcelable.Creator<QuestionChoice> CREATOR = new Parcelable.Creator<QuestionChoice>() {
		public QuestionChoice createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first string read becomes the value
			// and the second the display name, matching the order writeToParcel writes them;
			// swapping either side would swap the two.
			return new QuestionChoice(source.readString(), source.readString());
		}

		public QuestionChoice[] newArray(int size) {
			return new QuestionChoice[size];
		}
	};
}
