/*
 * Stores a patient profile both as JSON from the API, via Gson SerializedName keys, and as a local
 * ORMLite row in the patient table, via DatabaseField. Only annotated fields become columns;
 * conditions, smoking and vaping status, country, height, hospital id, step and distance goals and
 * health goals live only in memory and JSON. The linked CmsUser is a unique foreign key refreshed
 * on load. Parcelling carries the base fields plus a subset of profile fields, read back in the
 * same order.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArraySet;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorlezo.transplantbuddy.TransplantApplication;

import java.util.Collections;

@DatabaseTable(tableName = "patient")
public class Patient extends BaseModel {

    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
        public Patient createFromParcel(Parcel parcel) { return new Patient(parcel); }
        public Patient[] newArray(int i) { return new Patient[i]; }
    };

    /**
     * ORMLite requires a no-argument constructor to create the objects it reads from the table.
     */
    public Patient() {}

    @SerializedName("hospital_group")
    @DatabaseField
    private Integer hospitalGroup;

    @SerializedName("national_patient_id")
    @DatabaseField
    private String nationalPatientId;

    @SerializedName("hospital_patient_id")
    @DatabaseField
    private String hospitalPatientId;

    @DatabaseField
    private String ethnicity;

    @DatabaseField
    private String sex;

    /**
     * foreign stores the user's id as a column, foreignAutoRefresh loads the full CmsUser when a
     * patient is queried, and unique lets each user belong to at most one patient row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, unique = true)
    private CmsUser user;

    @DatabaseField
    private String dob;
    private Condition[] conditions;

    @SerializedName("smoking")
    private String smokingStatus;
    @SerializedName("vaping")
    private String vapingStatus;

    // Subsidiary fields
    private Integer country;
    private Float height;

    @SerializedName("hospital")
    private Integer hospitalId;


    public final static String SMOKING_STATUS_NONE = "none";
    public final static String SMOKING_STATUS_CURRENT = "current";
    public final static String SMOKING_STATUS_PAST = "past";

    public final static String VAPING_STATUS_NONE = "none";
    public final static String VAPING_STATUS_CURRENT = "current";
    public final static String VAPING_STATUS_PAST = "past";
    @SerializedName("goal_steps")
    private Integer desiredSteps;
    @SerializedName("goal_distance")
    private Float desiredDistance;
    /**
     * A primitive boolean, so it is false when the key is absent from the JSON or the column is
     * empty.
     */
    @SerializedName("rkd_registry")
    @DatabaseField
    private  boolean rkdRegistry;

    private int[] healthGoals;


    /**
     * Stored as a serialized value because a String array cannot map to a plain column; exposed as
     * a set through getMeasurementFieldsSet.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("measurement_fields")
    private String[] measurementFields;

    @DatabaseField
    @SerializedName("caregiver_phone")
    String caregiverTelephoneNumber;

    public Integer getDesiredSteps() { return desiredSteps; }
    public void setDesiredSteps(Integer desiredSteps) { this.desiredSteps = desiredSteps; }

    public Float getDesiredDistance() { return desiredDistance; }
    public void setDesiredDistance(Float desiredDistance) { this.desiredDistance = desiredDistance; }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean getRkdRegistry() {
        return rkdRegistry;
    }
    /**
     * Unboxes the argument; passing null throws NullPointerException.
     */
    public void setRkdRegistry(Boolean rkdRegistry) {
        this.rkdRegistry = rkdRegistry;
    }

    /**
     * The int parameters are autoboxed into the Integer fields, so hospitalGroup and hospitalId
     * are never null after this constructor.
     */
    public Patient(
            int pk,
            boolean dirty,
            String syncState,
            int id,
            String created_at,
            String updated_at,
            int hospitalGroup,
            String nationalPatientId,
            String hospitalPatientId,
            String ethnicity,
            String sex,
            CmsUser user,
            String dob,
            Condition[] conditions,
            int hospitalId
    ) {
        super(pk, dirty, syncState, id, created_at, updated_at);
        this.hospitalGroup = hospitalGroup;
        this.nationalPatientId = nationalPatientId;
        this.hospitalPatientId = hospitalPatientId;
        this.ethnicity = ethnicity;
        this.sex = sex;
        this.user = user;
        this.dob = dob;
        this.conditions = conditions;
        this.hospitalId = hospitalId;
    }

    public Integer getHospitalGroup() {
        return hospitalGroup;
    }

    public String getNationalPatientId() {
        return nationalPatientId;
    }

    public String getHospitalPatientId() {
        return hospitalPatientId;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getSex() {
        return sex;
    }

    public CmsUser getCmsUser() {
        return user;
    }

    public String getDob() {
        return dob;
    }

    public Integer getCountry() {
        return country;
    }

    public Float getHeight() {
        return height;
    }

    /**
     * Needs a non-null user; a patient without one throws NullPointerException here.
     */
    public String toString() {
        return user.getFirstName();
    }

    public void setHospitalGroup(int hospitalGroup) {
        this.hospitalGroup = hospitalGroup;
    }

    public void setNationalPatientId(String nationalPatientId) {
        this.nationalPatientId = nationalPatientId;
    }

    public void setHospitalPatientId(String hospitalPatientId) {
        this.hospitalPatientId = hospitalPatientId;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setCmsUser(CmsUser user) {
        this.user = user;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setCountry(Integer country) { this.country = country; }

    public void setConditions(Condition[] conditions) {
        this.conditions = conditions;
    }

    public void setHeight(Float height) { this.height = height; }

    public String getSmokingStatus() {
        return this.smokingStatus;
    }

    public String getVapingStatus() { return this.vapingStatus; }

    public void setSmokingStatus(String smokingStatus) {
        this.smokingStatus = smokingStatus;
    }

    public void setVapingStatus(String vapingStatus) {
        this.vapingStatus = vapingStatus;
    }

    public Condition[] getConditions() { return this.conditions; }

    /**
     * Uses this patient's first condition when any exist; otherwise takes the first element of the
     * account manager's conditions, whose iterator throws NoSuchElementException if that
     * collection is empty.
     */
    public String getConditionTypeName(TransplantApplication application) {
        if (this.conditions == null || this.conditions.length == 0) {
            return application.getAccountManager().getConditions().iterator().next();
        } else {
            return this.conditions[0].getName();
        }
    }

    public Integer getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(Integer hospitalId) {
        this.hospitalId = hospitalId;
    }

    public int[] getHealthGoals() {return healthGoals;}

    public void setHealthGoals(int[] healthGoals) {this.healthGoals = healthGoals;}

    public String getCaregiverTelephoneNumber() {
        return caregiverTelephoneNumber;
    }

    public void setCaregiverTelephoneNumber(String caregiverTelephoneNumber) {
        this.caregiverTelephoneNumber = caregiverTelephoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes hospitalGroup and hospitalId with writeValue so null Integers survive; conditions,
     * statuses, goals, measurement fields and the caregiver number are not written and come back
     * unset after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.hospitalGroup);
        dest.writeString(this.nationalPatientId);
        dest.writeString(this.hospitalPatientId);
        dest.writeString(this.ethnicity);
        dest.writeString(this.sex);
        dest.writeParcelable(this.user, 0);
        dest.writeString(this.dob);
        dest.writeValue(this.hospitalId);
    }

    /**
     * Mirrors writeToParcel field for field; the casts rely on writeValue having stored an Integer
     * or null.
     */
    protected Patient(Parcel in) {
        super(in);
        this.hospitalGroup = (Integer) in.readValue(Integer.class.getClassLoader());
        this.nationalPatientId = in.readString();
        this.hospitalPatientId = in.readString();
        this.ethnicity = in.readString();
        this.sex = in.readString();
        this.user = in.readParcelable(CmsUser.class.getClassLoader());
        this.dob = in.readString();
        this.hospitalId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Returns null, not an empty set, when there is no field list; otherwise copies into a new
     * ArraySet each call, collapsing duplicates, e.g. [weight, bp, weight] gives two entries.
     */
    public ArraySet<String> getMeasurementFieldsSet() {
        if (this.measurementFields == null) {
            return null;
        }

        ArraySet<String> inputSet = new ArraySet<>();
        Collections.addAll(inputSet, this.measurementFields);
        return inputSet;
    }

    /**
     * The same test getConditionTypeName uses to choose between the patient's own condition and
     * the fallback.
     */
    public boolean hasConditions() {
        return this.conditions != null && this.conditions.length > 0;
    }
}
