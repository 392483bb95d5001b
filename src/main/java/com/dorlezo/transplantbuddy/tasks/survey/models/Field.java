/*
 * Describes one question field of a form schema: its name, type, label, help text, required and
 * read-only flags, numeric and date limits, answer choices and validation labels. Gson fills it
 * from snake_case JSON keys, and it is Parcelable so it can travel inside a parcelled SurveyForm.
 * The type string is meant to be compared with the TYPE_ constants.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Field implements Parcelable {

	/**
	 * Possible values of getType(); choice fields carry their options in choices, and integer and
	 * date fields use the min/max limits.
	 */
	public static final String TYPE_FIELD = "field";
	public static final String TYPE_CHOICE = "choice";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_DATETIME = "datetime";
	public static final String TYPE_INTEGER = "integer";

	private String name;
	private String type;
	private boolean required;
	/**
	 * Snake_case JSON keys are mapped to camelCase fields; keys without an annotation must match
	 * the field name exactly.
	 */
	@SerializedName("read_only")
	private boolean readOnly;
	private String label;
	@SerializedName("help_text")
	private String helpText;
	private QuestionChoice[] choices;
	@SerializedName("min_value")
	private int minValue;
	@SerializedName("max_value")
	private int maxValue;
	@SerializedName("min_date_value")
	private String minDateValue;
	@SerializedName("max_date_value")
	private String maxDateValue;
	@SerializedName("validation_labels")
	private ValidationLabels validationLabels;

	/**
	 * validationLabels is not a parameter, so it stays null here and is filled only from JSON or a
	 * parcel.
	 */
	public Field(String name, String type, boolean required, boolean readOnly, String label, String helpText,
	             int minValue, int maxValue, String minDate, String maxDate, QuestionChoice[] choices) {
		this.name = name;
		this.type = type;
		this.required = required;
		this.readOnly = readOnly;
		this.label = label;
		this.helpText = helpText;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.minDateValue = minDate;
		this.maxDateValue = maxDate;
		this.choices = choices;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getLabel() {
		return label;
	}

	public String getHelpText() {
		return helpText;
	}

	public QuestionChoice[] getChoices() {
		return choices;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public String getMinDateValue() {
		return minDateValue;
	}

	public String getMaxDateValue() {
		return maxDateValue;
	}

	public ValidationLabels getValidationLabels() {
		return validationLabels;
	}

	// Parcelable
	// -----------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor field by field; changing either one alone
	 * misaligns every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.type);
		dest.writeByte(this.required ? (byte) 1 : (byte) 0);
		dest.writeByte(this.readOnly ? (byte) 1 : (byte) 0);
		dest.writeString(this.label);
		dest.writeString(this.helpText);
		dest.writeInt(this.minValue);
		dest.writeInt(this.maxValue);
		dest.writeString(this.minDateValue);
		dest.writeString(this.maxDateValue);
		// The nested parcelable and the choices array are written last, with the same flags passed
		// down.
		dest.writeParcelable(this.validationLabels, flags);
		dest.writeTypedArray(this.choices, flags);
	}

	protected Field(Parcel in) {
		this.name = in.readString();
		this.type = in.readString();
		this.required = in.readByte() != 0;
		this.readOnly = in.readByte() != 0;
		this.label = in.readString();
		this.helpText = in.readString();
		this.minValue = in.readInt();
		this.maxValue = in.readInt();
		this.minDateValue = in.readString();
		this.maxDateValue = in.readString();
		// The class loader lets the parcel rebuild the stored ValidationLabels type.
		this.validationLabels = in.readParcelable(ValidationLabels.class.getClassLoader());
		// QuestionChoice.CREATOR rebuilds the array that writeTypedArray wrote; a null array reads
		// back as null.
		this.choices = in.createTypedArray(QuestionChoice.CREATOR);
	}

	public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
		public Field createFromParcel(Parcel source) {
			return new Field(source);
		}

		public Field[] newArray(int size) {
			return new Field[size];
		}
	};
}
