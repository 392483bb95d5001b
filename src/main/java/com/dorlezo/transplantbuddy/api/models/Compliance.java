/*
 * Holds a compliance fraction with a message and an image for a home card. It formats the fraction
 * as a whole percentage, shows ? when no value is present, and keeps a missing value as null
 * through parcelling.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

import java.util.Locale;

/**
 *  Compliance value shown as a home card item
 */
public class Compliance implements HomeCardItem, Parcelable {
    Double compliance;
    String message;
    String image;

    public Double getCompliance() { return compliance; }

    public String getMessage() {
        return message;
    }

    public String getImage() {
        return image;
    }

    public boolean hasData() {
        // False when no compliance value arrived, which is also when the string form is ?.
        return compliance != null;
    }

    /**
     * Multiplies the fraction by 100 and truncates toward zero: 0.876 gives 87 and prints as 87%,
     * while a missing value gives ?.
     */
    public String getComplianceString() {
        if (compliance == null) return "?";
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, and %% prints a
        // literal percent sign.
        return String.format(Locale.ENGLISH, "%d%%", (int)(compliance*100));
    }

    @Override
    public String toString() {
        return getComplianceString();
    }

    public Compliance() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null compliance null after unparcelling, so hasData still reports no
        // data.
        dest.writeValue(this.compliance);
        dest.writeString(this.message);
        dest.writeString(this.image);
    }

    protected Compliance(Parcel in) {
        this.compliance = (Double) in.readValue(Double.class.getClassLoader());
        this.message = in.readString();
        this.image = in.readString();
    }

    public static final Parcelable.Creator<Compliance> CREATOR = new Parcelable.Creator<Compliance>() {
        @Override
        public Compliance createFromParcel(Parcel source) {
            return new Compliance(source);
        }

        @Override
        public Compliance[] newArray(int size) {
            return new Compliance[size];
        }
    };
}
