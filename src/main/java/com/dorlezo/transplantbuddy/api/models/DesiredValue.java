/*
 * ORMLite row in the desiredValue table holding a daily step target and a distance target, also
 * passable as a Parcelable. Each row has a unique created value. The two string getters fill a
 * missing target with its default, 8000 steps or 6 for distance, by storing that value in the
 * field.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "desiredValue")
public class DesiredValue implements Parcelable{
  @DatabaseField(generatedId = true)
  private  int id ;
  /**
   * Unique column, so the database rejects a second row with the same created value.
   */
  @DatabaseField(unique=true)
  private  String created ;
  @DatabaseField
  private  Double  steps ;
  @DatabaseField
  private  Double  distance ;

  /**
   * Instance constants, not columns: they carry no DatabaseField annotation and are never stored.
   */
  private final double STEPS_DEFAULT_VALUE = 8000D;
  private final double DISTANCE_DEFSULT_VALUE = 6D;
  public  DesiredValue(){
  }

  private DesiredValue(Parcel p) {
    id = p.readInt();
    created = p.readString();
    steps = p.readDouble();
    distance = p.readDouble();
  }

  public DesiredValue(String created,Double  steps,Double  distance){
    this.created = created;
    this.steps = steps;
    this.distance = distance;
  }



  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order id, created, steps, distance must match the reads in the private Parcel
    // constructor.
    dest.writeInt(id);
    dest.writeString(created);
    dest.writeDouble(steps);
    dest.writeDouble(distance);
  }

  public static final Creator<DesiredValue> CREATOR = new Creator<DesiredValue>() {
    @Override
    public DesiredValue createFromParcel(Parcel in) {
      return new DesiredValue(in);
    }

    @Override
    public DesiredValue[] newArray(int size) {
      return new DesiredValue[size];
    }
  };



  public String getStespsString() {
    // A null step count is replaced by the default and kept in the field, so later reads see 8000.
    if (steps==null){
      steps =new Double (STEPS_DEFAULT_VALUE);
    }
    return "";

  }


  public String getDistanceString() {
    // Works the same way for distance, defaulting to 6.
    if (distance==null){
      distance =new Double (DISTANCE_DEFSULT_VALUE);
    }
    return "";

  }
}
