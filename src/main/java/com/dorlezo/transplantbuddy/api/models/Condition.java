/*
 * Describes one patient condition: its name, type, diagnosis and treatment dates, optional sub
 * type and treatment type, and the surgical procedures attached to it. Gson fills it from
 * snake_case JSON keys, and it travels between components as a Parcelable built on BaseModel.
 * writeToParcel and the Parcel constructor handle base fields first, then the condition's fields
 * in one fixed order, using nullable value writes for the optional boxed fields.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Condition extends BaseModel {
    private String name;
    private ConditionType type;
    private int patient;
    /**
     * Gson reads the procedures from the key surgical_procedures into an array, which may be null
     * if the key is absent.
     */
    @SerializedName("surgical_procedures")
    private SurgicalProcedure[] surgicalProcedures;

    @SerializedName("diagnosis_date")
    private String diagnosisDate;

    @SerializedName("diagnosis_confirmed")
    private Boolean diagnosisConfirmed;

    @SerializedName("treatment_start_date")
    private String treatmentStartDate;
    @SerializedName("sub_type")
    private Integer subType;
    @SerializedName("treatment_type")
    private Integer treatmentType;
    @SerializedName("date_of_first_symptoms")
    private String dateOfFirstSymptoms;

    /**
     * The implicit super call gives BaseModel's defaults: order 1, published, no uid or id.
     */
    public Condition() {
    }

    /**
     * Sets only the name and the patient; every other condition field stays null.
     */
    public Condition(String name, int patient) {
        this.name = name;
        this.patient = patient;
    }

    public Condition(int order, boolean publish, String uid, Integer id, String created,
                     String modified, String name, ConditionType type, int patient, SurgicalProcedure[] surgicalProcedures,
                     String diagnosisDate, Boolean diagnosisConfirmed, String treatmentStartDate, Integer subType, Integer treatmentType, String dateOfFirstSymptoms) {

        super(order, publish, uid, id, created, modified);
        this.name = name;
        this.type = type;
        this.patient = patient;
        this.surgicalProcedures = surgicalProcedures;
        this.diagnosisDate = diagnosisDate;
        this.diagnosisConfirmed = diagnosisConfirmed;
        this.treatmentStartDate = treatmentStartDate;
        this.subType = subType;
        this.treatmentType = treatmentType;
        this.dateOfFirstSymptoms = dateOfFirstSymptoms;
    }

    public String getDateOfFirstSymptoms() {
        return dateOfFirstSymptoms;
    }

    public String getName() {
        return name;
    }

    /**
     * Boxes the primitive patient, so this never returns null, and a patient that was never set
     * reads as 0.
     */
    public Integer getPatient() {
        return patient;
    }

    public SurgicalProcedure[] getSurgicalProcedures() {
        return surgicalProcedures;
    }

    public String getDiagnosisDate() {
        return diagnosisDate;
    }

    /**
     * May return null when the diagnosis state was never given; unboxing that into a boolean
     * throws NullPointerException.
     */
    public Boolean isDiagnosisConfirmed() {
        return diagnosisConfirmed;
    }

    public String getTreatmentStartDate() {
        return treatmentStartDate;
    }

    public Integer getSubType() {
        return subType;
    }

    public Integer getTreatmentType() {
        return treatmentType;
    }

    public ConditionType getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDateOfFirstSymptoms(String dateOfFirstSymptoms) {
        this.dateOfFirstSymptoms = dateOfFirstSymptoms;
    }

    public void setType(ConditionType type) {
        this.type = type;
    }

    public void setPatient(int patient) {
        this.patient = patient;
    }

    public void setSurgicalProcedures(SurgicalProcedure[] surgicalProcedures) {
        this.surgicalProcedures = surgicalProcedures;
    }

    public void setDiagnosisDate(String diagnosisDate) {
        this.diagnosisDate = diagnosisDate;
    }

    public void setDiagnosisConfirmed(Boolean diagnosisConfirmed) {
        this.diagnosisConfirmed = diagnosisConfirmed;
    }

    public void setTreatmentStartDate(String treatmentStartDate) {
        this.treatmentStartDate = treatmentStartDate;
    }

    /**
     * Takes a primitive and boxes it, so these setters cannot put subType or treatmentType back to
     * null.
     */
    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setTreatmentType(int treatmentType) {
        this.treatmentType = treatmentType;
    }

    @Override
    public String toString() {
        // The name is the display text wherever the condition becomes a string.
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        // writeParcelable records the concrete class, which readParcelable in the Parcel
        // constructor needs together with ConditionType's class loader.
        dest.writeParcelable(this.type, flags);
        dest.writeInt(this.patient);
        // writeTypedArray writes the length and each element without a class name, so the reader
        // has to supply SurgicalProcedure.CREATOR to rebuild them.
        dest.writeTypedArray(this.surgicalProcedures, flags);
        dest.writeString(this.diagnosisDate);
        // diagnosisConfirmed, subType and treatmentType are written as values, so any of them
        // may be null.
        dest.writeValue(this.diagnosisConfirmed);
        dest.writeString(this.treatmentStartDate);
        dest.writeValue(this.subType);
        dest.writeValue(this.treatmentType);
        dest.writeString(this.dateOfFirstSymptoms);
    }

    protected Condition(Parcel in) {
        // Base fields come first, then the reads follow writeToParcel field for field; one field
        // out of place shifts every later read.
        super(in);
        this.name = in.readString();
        this.type = in.readParcelable(ConditionType.class.getClassLoader());
        this.patient = in.readInt();
        // Uses the same creator the writer relied on; an array written as null comes back as null.
        this.surgicalProcedures = in.createTypedArray(SurgicalProcedure.CREATOR);
        this.diagnosisDate = in.readString();
        // A null value reads back as null.
        this.diagnosisConfirmed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.treatmentStartDate = in.readString();
        this.subType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.treatmentType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.dateOfFirstSymptoms = in.readString();
    }

    public static final Creator<Condition> CREATOR = new Creator<Condition>() {
        @Override
        public Condition createFromParcel(Parcel source) {
            return new Condition(source);
        }

        @Override
        public Condition[] newArray(int size) {
            return new Condition[size];
        }
    };

}
