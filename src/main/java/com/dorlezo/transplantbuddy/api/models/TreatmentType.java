/*
 * Describes a treatment type read from JSON by Gson, with the condition_types key mapped onto an
 * int array. It parcels the same four fields in a fixed order for the Parcel constructor to read
 * back. toString returns the name, so printing the object shows its name, or null if none was set.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TreatmentType implements Parcelable {
  private Integer id;
  private String name;
  private String slug;
  @SerializedName("condition_types")
  private int[] conditionTypes;

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getSlug() {
    return slug;
  }

  public int[] getConditionTypes() {
    return conditionTypes;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  public TreatmentType() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue is used instead of writeInt so that a null id survives the round trip; readValue
    // below gives back null for it.
    dest.writeValue(this.id);
    dest.writeString(this.name);
    dest.writeString(this.slug);
    // A null array is written as a length marker, and createIntArray then returns null rather than
    // an empty array.
    dest.writeIntArray(this.conditionTypes);
  }

  protected TreatmentType(Parcel in) {
    this.id = (Integer) in.readValue(Integer.class.getClassLoader());
    this.name = in.readString();
    this.slug = in.readString();
    this.conditionTypes = in.createIntArray();
  }

  public static final Parcelable.Creator<TreatmentType> CREATOR = new Parcelable.Creator<TreatmentType>() {
    @Override
    public TreatmentType createFromParcel(Parcel source) {
      return new TreatmentType(source);
    }

    @Override
    public TreatmentType[] newArray(int size) {
      return new TreatmentType[size];
    }
  };
}
