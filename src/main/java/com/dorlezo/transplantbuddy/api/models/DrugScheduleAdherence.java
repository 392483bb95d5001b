/*
 * Records whether one scheduled dose was taken and when; it is stored in the adherence table, read
 * from JSON and parcelled after BaseModel's fields. The schedule is kept as a plain int, not as a
 * foreign object, so reading a row does not load the DrugSchedule.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "adherence")
public class DrugScheduleAdherence extends BaseModel {

  @DatabaseField
  private int schedule;

  /**
   * Has three states: true, false, or null when nothing has been recorded.
   */
  @DatabaseField
  private Boolean taken;

  @DatabaseField
  @SerializedName("time_taken")
  private String timeTaken;

  public DrugScheduleAdherence() {
    // for ORMlite
  }

  public DrugScheduleAdherence(
      int schedule,
      Boolean taken,
      String timeTaken
  ) {
    this.schedule = schedule;
    this.taken = taken;
    this.timeTaken = timeTaken;
  }

  public int getSchedule() {
    return schedule;
  }

  public boolean isTaken() {
    // Treats an unrecorded dose as not taken; getTaken still exposes the null.
    return taken == null ? false : taken;
  }

  public Boolean getTaken() {
    return taken;
  }

  public String getTimeTaken() {
    return timeTaken;
  }

  public void setTaken(Boolean taken) {
    this.taken = taken;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(this.schedule);
    // writeSerializable keeps a null Boolean, which readSerializable restores; the order schedule,
    // taken, timeTaken must match the Parcel constructor.
    dest.writeSerializable(this.taken);
    dest.writeString(this.timeTaken);
  }

  protected DrugScheduleAdherence(Parcel in) {
    super(in);
    this.schedule = in.readInt();
    this.taken = (Boolean) in.readSerializable();
    this.timeTaken = in.readString();
  }

  public static final Parcelable.Creator<DrugScheduleAdherence> CREATOR = new Parcelable.Creator<DrugScheduleAdherence>() {
    public DrugScheduleAdherence createFromParcel(Parcel source) {
      return new DrugScheduleAdherence(source);
    }

    public DrugScheduleAdherence[] newArray(int size) {
      return new DrugScheduleAdherence[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }
}
