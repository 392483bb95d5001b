/*
 * Represents one patient journal entry (a date, free-text notes, an attachment reference and tags)
 * on top of the shared BaseModel sync fields, and lets it travel between Android components as a
 * Parcelable. The public constructor passes the local id, dirty flag, sync state, server id and
 * timestamps to BaseModel and keeps the rest here. writeToParcel and the Parcel constructor must
 * handle fields in the same order: base fields first via super, then patient, date, notes,
 * attachment and tags.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

public class JournalEntry extends BaseModel implements HomeCardItem {

    // Parcelable interface
    public static final Parcelable.Creator<JournalEntry> CREATOR = new Parcelable.Creator<JournalEntry>() {
        @Override
        public JournalEntry createFromParcel(Parcel in) {
            return new JournalEntry(in);
        }

        @Override
        public JournalEntry[] newArray(int size) {
            return new JournalEntry[size];
        }
    };

    private int patient;
    private String date;
    private String notes;
    private String attachment;
    private String[] tags;

    public JournalEntry (
            int localId,
            boolean dirty,
            String syncState,
            int id,
            String createdAt,
            String updatedAt,
            int patient,
            String date,
            String notes,
            String attachment,
            String[] tags) {
        super(localId, dirty, syncState, id, createdAt, updatedAt);
        this.patient = patient;
        this.date = date;
        this.notes = notes;
        this.attachment = attachment;
        this.tags = tags;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.patient);
        dest.writeString(this.date);
        dest.writeString(this.notes);
        dest.writeString(this.attachment);
        dest.writeStringArray(this.tags);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; a null tags array comes back as null from
     * createStringArray.
     */
    protected JournalEntry(Parcel in) {
        super(in);
        this.patient = in.readInt();
        this.date = in.readString();
        this.notes = in.readString();
        this.attachment = in.readString();
        this.tags = in.createStringArray();
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getPatient() {
        return patient;
    }

    public void setPatient(int patient) {
        this.patient = patient;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
