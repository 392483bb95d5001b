/*
 * Holds one surgical procedure record as plain fields with getters and setters, and lets it pass
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, after the BaseModel part handled by super. A Parcel is read back
 * by position, so both sides have to agree. getDonors supplies a fixed pair of Donor entries that
 * does not depend on any instance.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.api.models.choices.Donor;

public class SurgicalProcedure extends BaseModel {
  private int condition;
  private int number;
  private String date;
  private String donor;
  private int hlaMismatch;
  private float pgen;
  private String type;

  public SurgicalProcedure() {
  }

  public SurgicalProcedure(int condition, int number, String date, String donor, String type, int hlaMismatch, float pgen) {
    this.condition = condition;
    this.number = number;
    this.date = date;
    this.donor = donor;
    this.type = type;
    this.hlaMismatch = hlaMismatch;
    this.pgen = pgen;
  }

  public int getNumber() {
    return number;
  }

  public String getDate() {
    return date;
  }

  public String getDonor() {
    return donor;
  }

  public int getHlaMismatch() {
    return hlaMismatch;
  }

  public float getPgen() {
    return pgen;
  }

  public int getCondition() {
    return condition;
  }

  public void setCondition(int condition) {
    this.condition = condition;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public void setDonor(String donor) {
    this.donor = donor;
  }

  public void setHlaMismatch(int hlaMismatch) {
    this.hlaMismatch = hlaMismatch;
  }

  public void setPgen(float pgen) {
    this.pgen = pgen;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Builds a new array on every call, so a caller can change it without affecting later calls; the
   * entries are the "living" and "deceased" pairs, in that order.
   */
  public static Donor[] getDonors() {
    return new Donor[]{
        new Donor("living", "Living"),
        new Donor("deceased", "Deceased")
    };
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Superclass data goes first, because the Parcel constructor calls super(in) before reading
    // its own fields. Reordering any write below without the matching read shifts every later
    // field; for example, swapping date and donor would read each value into the other.
    super.writeToParcel(dest, flags);
    dest.writeInt(this.condition);
    dest.writeInt(this.number);
    dest.writeString(this.date);
    dest.writeString(this.donor);
    dest.writeString(this.type);
    dest.writeInt(this.hlaMismatch);
    dest.writeFloat(this.pgen);
  }

  protected SurgicalProcedure(Parcel in) {
    super(in);
    this.condition = in.readInt();
    this.number = in.readInt();
    this.date = in.readString();
    this.donor = in.readString();
    this.type = in.readString();
    this.hlaMismatch = in.readInt();
    this.pgen = in.readFloat();
  }

  public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>() {
    @Override
    public SurgicalProcedure createFromParcel(Parcel source) {
      return new SurgicalProcedure(source);
    }

    @Override
    public SurgicalProcedure[] newArray(int size) {
      return new SurgicalProcedure[size];
    }
  };
}
