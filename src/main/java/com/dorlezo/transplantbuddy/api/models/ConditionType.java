/*
 * Describes one medical condition the app supports, read from JSON by Gson and passed between
 * Android components as a Parcelable. Each instance carries an id, a display name, a slug, an icon
 * and the consents still outstanding for it. Equality and hashing use only the slug, so two
 * instances with the same slug match in sets and maps even when their other fields differ.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.tasks.survey.models.Consent;

public class ConditionType implements Parcelable {
    /**
     * Slug strings for known conditions; this class never checks them against the slug field.
     */
    public final static String CONDITION_LUNG_TRANSPLANT = "lung-transplant";
    public final static String CONDITION_KIDNEY_TRANSPLANT = "kidney-transplant";
    public final static String CONDITION_HAEMODIALYSIS = "haemodialysis";
    public final static String CONDITION_PROSTATE_CANCER = "prostate-cancer";
    public final static String CONDITION_HYPERTENSION = "hypertension";
    public final static String CONDITION_ASTHMA = "asthma";
    public final static String CONDITION_COPD = "copd";
    public final static String CONDITION_CYSTIC_FIBROSIS = "cystic-fibrosis";
    public final static String CONDITION_IPF = "ipf";
    public final static String CONDITION_VASCULITIS = "vasculitis";
    public final static String CONDITION_DYSTONIA = "dystonia";
    public final static String CONDITION_COVID_19 = "covid-19";

    private int id;
    private String name;
    private String slug;
    private String icon;
    /**
     * Consents for this condition that are not yet agreed to, filled from the outstanding_consents
     * JSON key; Gson leaves the field null when the key is absent.
     */
    @SerializedName("outstanding_consents")
    private Consent [] outstandingConsents;

    public ConditionType() {}

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getIcon() {
        return icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns name alone, so printing an instance shows its display name rather than its slug or
     * id.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ConditionType)) {
            return false;
        }
        ConditionType other = (ConditionType) obj;
        return slug.equals(other.slug);
    }

    public Consent [] getOutstandingConsents() {
        return outstandingConsents;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return slug.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.slug);
        dest.writeString(this.icon);
        dest.writeTypedArray(this.outstandingConsents, 0);
    }

    protected ConditionType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.slug = in.readString();
        this.icon = in.readString();
        // Rebuilds the consent array through Consent.CREATOR, matching the writeTypedArray call in
        // writeToParcel.
        this.outstandingConsents = in.createTypedArray(Consent.CREATOR);
    }

    public static final Creator<ConditionType> CREATOR = new Creator<ConditionType>() {
        @Override
        public ConditionType createFromParcel(Parcel source) {
            return new ConditionType(source);
        }

        @Override
        public ConditionType[] newArray(int size) {
            return new ConditionType[size];
        }
    };
}
