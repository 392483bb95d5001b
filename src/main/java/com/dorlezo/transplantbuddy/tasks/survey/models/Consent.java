/*
 * Holds a consent's text, title, English name and mandatory flag on top of the BaseModel data.
 * Gson maps JSON keys such as user_text and name_en_uk onto the fields. The object is also
 * Parcelable, so SurveysActivity can pass it to its fragment in a bundle.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.models.BaseModel;

public class Consent extends BaseModel {

	// attributes
	@SerializedName("user_text")
	private String userText;
	private String name;
	@SerializedName("name_en_uk")
	private String nameUK;
	private boolean mandatory;

	/**
	 * The content argument becomes userText and title becomes name; nameUK is set by neither
	 * constructor, only by JSON or a parcel.
	 */
	public Consent(int id, boolean active, String guid, Integer id_origin, String created_at, String last_changed_at,
	               String content, String title, boolean mandatory) {
		super(id, active, guid, id_origin, created_at, last_changed_at);
		this.userText = content;
		this.name = title;
		this.mandatory = mandatory;
	}

	public Consent(String content, String title, boolean mandatory) {
		this.userText = content;
		this.name = title;
		this.mandatory = mandatory;
	}

	/**
	 * @return consent text
	 */
	public String getUserText() {
		return userText;
	}

	/**
	 * @param userText consent text
	 */
	public void setUserText(String userText) {
		this.userText = userText;
	}

	/**
	 * @return consent title
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name consent title
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return if the consent is optional/mandatory
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * @param mandatory if the consent is optional/mandatory
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * @return English name
	 */
	public String getNameUK() {
		return nameUK;
	}

	// Parcelable
	// -----------------------------------------------
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.userText);
		dest.writeString(this.name);
		dest.writeString(this.nameUK);
		dest.writeByte(this.mandatory ? (byte) 1 : (byte) 0);
	}

	protected Consent(Parcel in) {
		super(in);
		this.userText = in.readString();
		this.name = in.readString();
		this.nameUK = in.readString();
		// Mandatory travels as one byte, 1 for true, and any non-zero byte reads back as true.
		this.mandatory = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Consent> CREATOR = new Parcelable.Creator<Consent>() {
		public Consent createFromParcel(Parcel source) {
			return new Consent(source);
		}

		public Consent[] newArray(int size) {
			return new Consent[size];
		}
	};

	/**
	 * Shows the title, which is null if no name was ever set.
	 */
	@Override
	public String toString() {
		return name;
	}
}
