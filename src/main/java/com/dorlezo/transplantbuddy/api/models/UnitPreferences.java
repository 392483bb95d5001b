/*
 * Holds a user's chosen measurement units, one string code per quantity plus a fitness data
 * source, mapped from snake_case JSON keys by Gson. Two helpers turn the stored weight and height
 * codes into display labels and return null for codes they do not recognise. Parcelling writes the
 * BaseModel part first, then the nine strings in a fixed order that the Parcel constructor reads
 * back the same way.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UnitPreferences extends BaseModel {
  @SerializedName("weight_unit")
  private String weightUnit;
  @SerializedName("height_unit")
  private String heightUnit;
  @SerializedName("creatinine_unit")
  private String creatinineUnit;
  @SerializedName("blood_glucose_unit")
  private String bloodGlucoseUnit;
  @SerializedName("phosphate_unit")
  private String phosphateUnit;
  @SerializedName("temperature_unit")
  private String temperatureUnit;
  @SerializedName("distance_unit")
  private String distanceUnit;
  @SerializedName("flow_rate_unit")
  private String flowRateUnit;
  @SerializedName("fitness_data_source")
  private String fitnessDataSource;

  public UnitPreferences() {
  }

  public String getWeightUnit() {
    return weightUnit;
  }

  /**
   * Maps the stored code to a label: "lb" gives "lbs", "st" gives "st / lbs", "kg" stays "kg", and
   * any other code falls through to null. A switch on a String calls hashCode on it, so a null
   * weightUnit throws NullPointerException instead of returning null.
   */
  public String getLocalisedWeightUnit() {
    switch (this.weightUnit) {
      case "lb":
        return "lbs";
      case "st":
        return "st / lbs";
      case "kg":
        return "kg";
    }
    return null;
  }

  public String getHeightUnit() {
    return heightUnit;
  }

  /**
   * Follows the same pattern as the weight label: "cm" stays "cm", "ft" becomes "ft / inches", and
   * any other code returns null. A null heightUnit throws NullPointerException.
   */
  public String getLocalisedHeightUnit() {
    switch (this.heightUnit) {
      case "cm":
        return "cm";
      case "ft":
        return "ft / inches";
    }
    return null;
  }

  public String getCreatinineUnit() {
    return creatinineUnit;
  }

  public String getBloodGlucoseUnit() {
    return bloodGlucoseUnit;
  }

  public String getPhosphateUnit() {
    return phosphateUnit;
  }

  public String getTemperatureUnit() {
    return temperatureUnit;
  }

  public String getDistanceUnit() {
    return distanceUnit;
  }

  public String getFlowRateUnit() {
    return flowRateUnit;
  }

  public void setWeightUnit(String weightUnit) {
    this.weightUnit = weightUnit;
  }

  public void setHeightUnit(String heightUnit) {
    this.heightUnit = heightUnit;
  }

  public void setCreatinineUnit(String creatinineUnit) {
    this.creatinineUnit = creatinineUnit;
  }

  public String getFitnessDataSource() {
    return fitnessDataSource;
  }

  public void setFitnessDataSource(String fitnessDataSource) {
    this.fitnessDataSource = fitnessDataSource;
  }

  public void setBloodGlucoseUnit(String bloodGlucoseUnit) {
    this.bloodGlucoseUnit = bloodGlucoseUnit;
  }

  public void setPhosphateUnit(String phosphateUnit) {
    this.phosphateUnit = phosphateUnit;
  }

  public void setTemperatureUnit(String temperatureUnit) {
    this.temperatureUnit = temperatureUnit;
  }

  public void setDistanceUnit(String distanceUnit) {
    this.distanceUnit = distanceUnit;
  }

  public void setFlowRateUnit(String flowRateUnit) {
    this.flowRateUnit = flowRateUnit;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // BaseModel data is written before the unit strings and is read back first by super(in). Each
    // writeString here pairs with the readString at the same position in the Parcel constructor.
    // writeString accepts null, and a null comes back as null.
    super.writeToParcel(dest, flags);
    dest.writeString(this.weightUnit);
    dest.writeString(this.heightUnit);
    dest.writeString(this.creatinineUnit);
    dest.writeString(this.bloodGlucoseUnit);
    dest.writeString(this.phosphateUnit);
    dest.writeString(this.temperatureUnit);
    dest.writeString(this.distanceUnit);
    dest.writeString(this.flowRateUnit);
    dest.writeString(this.fitnessDataSource);
  }

  protected UnitPreferences(Parcel in) {
    super(in);
    this.weightUnit = in.readString();
    this.heightUnit = in.readString();
    this.creatinineUnit = in.readString();
    this.bloodGlucoseUnit = in.readString();
    this.phosphateUnit = in.readString();
    this.temperatureUnit = in.readString();
    this.distanceUnit = in.readString();
    this.flowRateUnit = in.readString();
    this.fitnessDataSource = in.readString();
  }

  /**
   * Android uses this to rebuild instances from a Parcel through the protected constructor and to
   * allocate typed arrays of them.
   */
  public static final Parcelable.Creator<UnitPreferences> CREATOR = new Parcelable.Creator<UnitPreferences>() {
    @Override
    public UnitPreferences createFromParcel(Parcel source) {
      return new UnitPreferences(source);
    }

    @Override
    public UnitPreferences[] newArray(int size) {
      return new UnitPreferences[size];
    }
  };
}
