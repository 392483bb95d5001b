/*
 * A medicine entry stored in the drug table by ORMLite, read from JSON by Gson and passed as a
 * Parcelable, with common fields inherited from BaseModel. Display helpers build labels from name,
 * dose and unit: microgram and nanogram are shown as µg and ng, the dose keeps at most two
 * decimals, and a missing formulation type reads as tab. The children and term fields come only
 * from JSON; they are not columns and are not parcelled, so they are null after a database read or
 * a Parcel round trip. The setters for name, dose and unit return the instance for chaining.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.Locale;

@DatabaseTable(tableName = "drug")
public class Drug extends BaseModel {

    /**
     * Fallback that getFormulationType returns when no formulation type is set.
     */
    public final static String FORMULATION_TYPE_TAB = "tab";

    /**
     * Raw unit strings as held in doseUnit; getDoseUnit shortens two of them for display.
     */
    public final static String DOSE_UNIT_MG = "mg";
    public final static String DOSE_UNIT_MICROGRAM = "microgram";
    public final static String DOSE_UNIT_NANOGRAM = "nanogram";
    public final static String DOSE_UNIT_ML = "ml";
    public final static String DOSE_UNIT_UNITS_ML = "units/ml";

    /**
     * Nested JSON that leads through DrugChildren to the DoseUnit choices.
     */
    @SerializedName("children")
    private DrugChildren children;

    /**
     * Has no DatabaseField, so ORMLite never stores it; getTerm falls back to name when it is
     * null.
     */
    private String term;

    @DatabaseField
    private int country;
    @DatabaseField
    private String name;

    @SerializedName("generic_name")
    @DatabaseField
    private String genericName;

    @SerializedName("formulation_type")
    @DatabaseField
    private String formulationType;

    @SerializedName("administer_type")
    @DatabaseField
    private String administerType;

    @DatabaseField
    private float dose;

    @SerializedName("dose_unit")
    @DatabaseField
    private String doseUnit;

    @DatabaseField
    private String picture;

    @DatabaseField
    private String purpose;

    @DatabaseField
    private String information;

    @SerializedName("side_effects")
    @DatabaseField
    private String sideEffects;

    public Drug() {
        // for ORMlite
    }

    public Drug(
        int id,
        boolean isSaved,
        String uid,
        int  version,
        String createdAt,
        String updatedAt,
        int country,
        String name,
        String genericName,
        String formulationType,
        String administerType,
        float dose,
        String doseUnit,
        String picture,
        String purpose,
        String information,
        String sideEffects
    ) {
        super(id, isSaved, uid, version, createdAt, updatedAt);
        this.country = country;
        this.name = name;
        this.genericName = genericName;
        this.formulationType = formulationType;
        this.administerType = administerType;
        this.dose = dose;
        this.doseUnit = doseUnit;
        this.picture = picture;
        this.purpose = purpose;
        this.information = information;
        this.sideEffects = sideEffects;
    }

    public String getGenericName() {
        return genericName;
    }

    public String getAdministerType() {
        return administerType;
    }

    public String getDoseUnit() {
        // Calling equals on the constant copes with a null doseUnit, which then falls through and
        // is returned as null.
        if (DOSE_UNIT_MICROGRAM.equals(doseUnit)) {
            return "µg";
        } else if (DOSE_UNIT_NANOGRAM.equals(doseUnit)) {
            return "ng";
        } else {
            return doseUnit;
        }
    }

    public String getPicture() {
        return picture;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getInformation() {
        return information;
    }

    public String getSideEffects() {
        return sideEffects;
    }

    public String getTerm() {
        // For example, a drug parsed without a term returns its name.
        return term != null ? term : name;
    }

    public int getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getFormulationType() {
        // The fallback means getFormulationTypePlural never starts with null: with no type set it
        // returns tabs.
        return formulationType != null ? formulationType : FORMULATION_TYPE_TAB;
    }

    public String getFormulationTypePlural() {
        return getFormulationType() + "s";
    }

    public float getDose() {
        return dose;
    }

    public DrugChildren getChildren() {
        return children;
    }

    public String getDoseString() {
        // For example, dose 2.5 with unit microgram gives "2.5 µg", and dose 10 with unit mg gives
        // "10 mg".
        final StringBuilder doseString = new StringBuilder(DOSE_FORMAT.format(getDose()))
                .append(" ")
                .append(getDoseUnit());
        return doseString.toString();
    }

    @Override
    public String toString() {
        final StringBuilder drug = new StringBuilder().append(getName());
        // The dose part is appended only when a unit is set, so after clear() the result is just
        // the empty name.
        if (getDoseUnit() != null) {
            drug
                .append(" ")
                .append(getDoseString());
        }
        return drug.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BaseModel fields come first; the Parcel constructor reads super and then these eleven
        // fields in this exact order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.country);
        dest.writeString(this.name);
        dest.writeString(this.genericName);
        dest.writeString(this.formulationType);
        dest.writeString(this.administerType);
        dest.writeFloat(this.dose);
        dest.writeString(this.doseUnit);
        dest.writeString(this.picture);
        dest.writeString(this.purpose);
        dest.writeString(this.information);
        dest.writeString(this.sideEffects);
    }

    protected Drug(Parcel in) {
        super(in);
        this.country = in.readInt();
        this.name = in.readString();
        this.genericName = in.readString();
        this.formulationType = in.readString();
        this.administerType = in.readString();
        this.dose = in.readFloat();
        this.doseUnit = in.readString();
        this.picture = in.readString();
        this.purpose = in.readString();
        this.information = in.readString();
        this.sideEffects = in.readString();
    }

    public static final Parcelable.Creator<Drug> CREATOR = new Parcelable.Creator<Drug>() {
        public Drug createFromParcel(Parcel source) {
            return new Drug(source);
        }

        public Drug[] newArray(int size) {
            return new Drug[size];
        }
    };

    /**
     * The pattern #.## drops trailing zeros and keeps at most two decimals, rounding half-even:
     * 0.125 formats as 0.12 and 3.0 as 3.
     */
    public static final DecimalFormat DOSE_FORMAT = new DecimalFormat("#.##");

    public Drug setName(String name) {
        this.name = name;
        return this;
    }

    public Drug setDose(float dose) {
        this.dose = dose;
        return this;
    }

    public Drug setDoseUnit(String doseUnit) {
        this.doseUnit = doseUnit;
        return this;
    }

    public void setFormulationType(String formulationType) {
        this.formulationType = formulationType;
    }

    /**
     * Empties the name and unit so toString yields an empty string; every other field keeps its
     * value.
     */
    public void clear() {
        this.name = "";
        this.doseUnit = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
