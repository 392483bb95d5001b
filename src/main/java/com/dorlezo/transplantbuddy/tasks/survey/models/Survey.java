/*
 * Holds one survey definition that Gson fills from JSON keys named in @SerializedName, or by field
 * name where none is given, and that can be flattened into an Android Parcel and rebuilt from it.
 * BaseModel writes and reads its own fields first. This class then appends its own fields in a
 * fixed order, and the Parcel constructor must read them back in exactly that order. Getters
 * return the stored arrays themselves.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.models.BaseModel;

public class Survey extends BaseModel {

    @SerializedName("survey_forms")
    private String[] surveyForms;

    @SerializedName("outstanding_consents")
    private Consent[] outstandingConsents;

    @SerializedName("outstanding_forms")
    private String[] outstandingForms;

    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    @SerializedName("survey_interval")
    private float surveyInterval;

    @SerializedName("survey_max")
    private int surveyMax;

    @SerializedName("reminder_interval")
    private int reminderInterval;

    @SerializedName("reminder_max")
    private int reminderMax;

    @SerializedName("institute")
    private int institute;

    @SerializedName("condition_type")
    private int conditionType;

    /**
     * Gson maps this from the JSON key "consents" by field name, unlike the snake_case keys above.
     */
    private int[] consents;

    /**
     * Passes name to BaseModel but stores surveyName in this class's own name field, which is what
     * getName returns. description is not a parameter, so it stays null on objects built here.
     */
    public Survey(int id, boolean isPublished, String authorName, Integer dateCreated, String dateCreatedMin, String name, String[] surveyForms, Consent[] outstandingConsents, String[] outstandingForms, String surveyName, String startDate, String endDate, float surveyInterval, int surveyMax, int reminderInterval, int reminderMax, int institute, int conditionType, int[] consents) {
        super(id,isPublished, authorName, dateCreated, dateCreatedMin, name);
        this.surveyForms = surveyForms;
        this.outstandingConsents = outstandingConsents;
        this.outstandingForms = outstandingForms;
        this.name = surveyName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.surveyInterval = surveyInterval;
        this.surveyMax = surveyMax;
        this.reminderInterval = reminderInterval;
        this.reminderMax = reminderMax;
        this.institute = institute;
        this.conditionType = conditionType;
        this.consents = consents;
    }

    public String[] getSurveyForms() {
        return surveyForms;
    }

    public Consent[] getOutstandingConsents() {
        return outstandingConsents;
    }

    public String[] getOutstandingForms() {
        return outstandingForms;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public float getSurveyInterval() {
        return surveyInterval;
    }

    public int getSurveyMax() {
        return surveyMax;
    }

    public int getReminderInterval() {
        return reminderInterval;
    }

    public int getReminderMax() {
        return reminderMax;
    }

    public int getInstitute() {
        return institute;
    }

    public int getConditionType() {
        return conditionType;
    }

    public int[] getConsents() {
        return consents;
    }

    /**
     * Set only by Gson or by the Parcel constructor, so objects built with the public constructor
     * return null.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Lets Android rebuild a Survey, or an array of them, from a Parcel through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields must come first because the Parcel constructor calls super(in)
        // before reading anything else. Any write moved or added here needs the same change in the
        // reader.
        super.writeToParcel(dest, flags);
        // Null arrays survive the round trip: writeStringArray, writeTypedArray and writeIntArray
        // record a length of -1, which the matching create methods turn back into null.
        dest.writeStringArray(surveyForms);
        dest.writeTypedArray(outstandingConsents, flags);
        dest.writeStringArray(outstandingForms);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeFloat(surveyInterval);
        dest.writeInt(surveyMax);
        dest.writeInt(reminderInterval);
        dest.writeInt(reminderMax);
        dest.writeInt(institute);
        dest.writeInt(conditionType);
        dest.writeIntArray(consents);
    }

    /**
     * Reads fields in the same sequence that writeToParcel wrote them. A mismatch shifts every
     * later value onto the wrong field.
     */
    protected Survey(Parcel in) {
        super(in);
        surveyForms = in.createStringArray();
        // Each Consent element is rebuilt through its own CREATOR, so Consent's write and read
        // orders must also match.
        outstandingConsents = in.createTypedArray(Consent.CREATOR);
        outstandingForms = in.createStringArray();
        name = in.readString();
        description = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        surveyInterval = in.readFloat();
        surveyMax = in.readInt();
        reminderInterval = in.readInt();
        reminderMax = in.readInt();
        institute = in.readInt();
        conditionType = in.readInt();
        consents = in.createIntArray();
    }
}
