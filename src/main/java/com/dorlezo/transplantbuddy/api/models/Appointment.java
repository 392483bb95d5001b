/*
 * Describes one appointment: its date, place, doctor, free-text notes, questions and an
 * attachment. It builds on BaseModel for the shared fields and can be shown as a home card item.
 * Parcelling writes and reads the BaseModel fields first, then the appointment's own fields in a
 * fixed order. equals compares uids only when both sides have one, then compares every appointment
 * field, and hashCode is built from those same appointment fields.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

public class Appointment extends BaseModel implements HomeCardItem {
    /**
     * A primitive int, so it is 0 when never set and is parcelled with writeInt rather than as a
     * nullable value.
     */
    private int patient;
    private String date;
    private String location;
    private String doctor;
    private String description;
    private String notes;
    private String questions;
    private String attachment;

    public Appointment(int order, boolean publish, String uid, Integer id, String created, String modified,
                       int patient, String date, String location, String doctor, String description, String notes, String questions, String attachment) {
        // The first six arguments belong to BaseModel and are stored there.
        super(order, publish, uid, id, created, modified);
        this.patient = patient;
        this.date = date;
        this.location = location;
        this.doctor = doctor;
        this.description = description;
        this.notes = notes;
        this.questions = questions;
        this.attachment = attachment;
    }

    public int getPatient() {
        return patient;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    public String getQuestions() {
        return questions;
    }

    public String getAttachment() {
        return attachment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BaseModel's fields go first because the Parcel constructor calls super(in) before
        // reading anything else; the string order below must match the reads there.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.patient);
        dest.writeString(this.date);
        dest.writeString(this.location);
        dest.writeString(this.doctor);
        dest.writeString(this.description);
        dest.writeString(this.notes);
        dest.writeString(this.questions);
        dest.writeString(this.attachment);
    }

    /**
     * Reads back in exactly the order writeToParcel writes; any change to one side must be copied
     * to the other.
     */
    protected Appointment(Parcel in) {
        super(in);
        this.patient = in.readInt();
        this.date = in.readString();
        this.location = in.readString();
        this.doctor = in.readString();
        this.description = in.readString();
        this.notes = in.readString();
        this.questions = in.readString();
        this.attachment = in.readString();
    }

    /**
     * Android uses this creator to rebuild appointments from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public void setPatient(int patient) {
        this.patient = patient;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The uid check runs only when both sides have a uid. If either uid is null, equality
        // rests on the fields below alone, so an unsaved copy can equal a saved appointment with
        // the same details.
        if (this.uid != null && ((Appointment) o).uid != null) {
            if (!super.equals(o)) return false;
        }

        Appointment that = (Appointment) o;

        // Each field is compared null-safely: two nulls match, and a null against a value does
        // not; for example, equal details with notes null on one side and "x" on the other give
        // false.
        if (patient != that.patient) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (doctor != null ? !doctor.equals(that.doctor) : that.doctor != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;
        if (questions != null ? !questions.equals(that.questions) : that.questions != null)
            return false;
        return attachment != null ? attachment.equals(that.attachment) : that.attachment == null;

    }

    @Override
    public int hashCode() {
        // Hashes only the appointment's own fields, using the usual multiplier of 31, and leaves
        // uid out. Objects that equals accepts always match on these fields, so they still get
        // equal hashes. An appointment with patient 0 and every string null hashes to 0.
        int result = patient;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (doctor != null ? doctor.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (questions != null ? questions.hashCode() : 0);
        result = 31 * result + (attachment != null ? attachment.hashCode() : 0);
        return result;
    }
}
