/*
 * Says when and how much of one drug a patient takes; it is stored in the schedule table, read
 * from JSON and parcelled. The drug is held twice: as a foreign Drug object that ORMLite reloads
 * on read, and as drugId, which the Drug constructor and setDrug keep in step when the drug has an
 * id. Dates and time are strings formatted by ApiConstants and parsed back on demand. Equality and
 * hashing depend on isSaved: saved rows defer to BaseModel, and unsaved ones compare their fields.
 */
package com.dorlezo.transplantbuddy.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.utils.Utils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "schedule")
public class DrugSchedule extends BaseModel {

  /**
   * Allowed values for the interval field.
   */
  public final static int INTERVAL_DAILY = 1;
  public final static int INTERVAL_EVERY_OTHER_DAY = 2;
  public final static int INTERVAL_ONCE_PER_WEEK = 7;

  /**
   * Stored as the drug's id column; foreignAutoRefresh makes ORMLite load the full Drug when the
   * schedule is read.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private Drug drug;

  /**
   * An Integer, so an absent drug_id stays null rather than becoming 0.
   */
  @DatabaseField
  @SerializedName("drug_id")
  private Integer drugId;

  @DatabaseField
  private int patient;

  @DatabaseField
  private String time;

  @DatabaseField
  private float amount;

  @DatabaseField
  @SerializedName("start_date")
  private String startDate;

  @DatabaseField
  @SerializedName("end_date")
  private String endDate;

  @DatabaseField
  private int interval;

  public DrugSchedule() {
    // for ORMlite
  }

  public DrugSchedule(
      int id,
      boolean isSaved,
      String uid,
      int version,
      String createdAt,
      String updatedAt,
      Drug drug,
      int drugId,
      int patient,
      String time,
      float amount,
      String startDate,
      String endDate,
      int interval
  ) {
    super(id, isSaved, uid, version, createdAt, updatedAt);
    this.drug = drug;
    this.drugId = drugId;
    this.patient = patient;
    this.time = time;
    this.amount = amount;
    this.startDate = startDate;
    this.endDate = endDate;
    this.interval = interval;
  }

  public DrugSchedule(Drug drug) {
    this.drug = drug;
    // A drug without an id leaves drugId null.
    if (drug.getId() != null) {
      this.drugId = drug.getId();
    }

    // Defaults to 10:00:00, starting today, daily, one unit; endDate stays null.
    time = "10:00" + ":00";
    startDate = ApiConstants.DATE_FORMATTER.format(new Date());
    interval = INTERVAL_DAILY;
    amount = 1;
  }

  public Drug getDrug() {
    return drug;
  }

  public Integer getDrugId() {
    return drugId;
  }

  public int getPatient() {
    return patient;
  }

  public float getAmount() {
    return amount;
  }

  public String getTime() {
    return time;
  }

  public String getStartDate() {
    return startDate;
  }

  public String getEndDate() {
    return endDate;
  }

  public String getAmountString() {
    return Utils.formatAmount(amount);
  }

  /**
   * Throws ParseException when time does not match ApiConstants.TIME_FORMATTER.
   */
  public Date getTimeParsed() throws ParseException {
    return ApiConstants.TIME_FORMATTER.parse(getTime());
  }

  public Date getStartDateParsed() throws ParseException {
    return ApiConstants.DATE_FORMATTER.parse(getStartDate());
  }

  /**
   * The Drug constructor does not set endDate, so it may be null here.
   */
  public Date getEndDateParsed() throws ParseException {
    return ApiConstants.DATE_FORMATTER.parse(getEndDate());
  }

  @Override
  public String toString() {
    // Joins the drug's own label, the formatted amount and the formulation type with spaces; with
    // no drug the last part is empty.
    return String.format(
            Locale.ENGLISH,
            "%s %s %s",
            drug,
            getAmountString(),
            drug == null ? "" : drug.getFormulationType()
    );
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // drugId goes through writeSerializable so a null survives; the Parcel constructor reads these
    // eight values after BaseModel's, in this order.
    dest.writeParcelable(this.drug, 0);
    dest.writeSerializable(this.drugId);
    dest.writeInt(this.patient);
    dest.writeString(this.time);
    dest.writeFloat(amount);
    dest.writeString(this.startDate);
    dest.writeString(this.endDate);
    dest.writeInt(this.interval);
  }

  protected DrugSchedule(Parcel in) {
    super(in);
    this.drug = in.readParcelable(Drug.class.getClassLoader());
    this.drugId = (Integer) in.readSerializable();
    this.patient = in.readInt();
    this.time = in.readString();
    this.amount = in.readFloat();
    this.startDate = in.readString();
    this.endDate = in.readString();
    this.interval = in.readInt();
  }

  public static final Parcelable.Creator<DrugSchedule> CREATOR = new Parcelable.Creator<DrugSchedule>() {
    public DrugSchedule createFromParcel(Parcel source) {
      return new DrugSchedule(source);
    }

    public DrugSchedule[] newArray(int size) {
      return new DrugSchedule[size];
    }
  };

  public void setDrug(Drug drug) {
    this.drug = drug;
    // Clearing the drug sets drugId to 0, not null, while a drug without an id leaves the previous
    // drugId untouched.
    if (drug == null) {
      drugId = 0;
    } else {
      if (drug.getId() != null) {
        this.drugId = drug.getId();
      }
    }
  }

  public void setDrugId(Integer drugId) {
    this.drugId = drugId;
  }

  public void setPatient(int patient) {
    this.patient = patient;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setAmount(float amount) {
    this.amount = amount;
  }

  public DrugSchedule setStartDate(String startDate) {
    this.startDate = startDate;
    return this;
  }

  public int getInterval() {
    return interval;
  }

  public DrugSchedule setInterval(int interval) {
    this.interval = interval;
    return this;
  }

  public DrugSchedule setEndDate(String endDate) {
    this.endDate = endDate;
    return this;
  }

  @Override
  public boolean equals(Object object) {
    // Saved schedules, and any object of another type, use BaseModel equality.
    if (!(object instanceof DrugSchedule) || isSaved()) {
      return super.equals(object);
    }
    DrugSchedule schedule = (DrugSchedule) object;
    // Only drugId is compared, not the Drug object, so two unsaved schedules with the same drug id
    // match even if their Drug instances differ.
    return Utils.equals(id, schedule.id)
            && Utils.equals(uid, schedule.uid)
            && Utils.equals(drugId, schedule.drugId)
            && Utils.equals(patient, schedule.patient)
            && Utils.equals(time, schedule.time)
            && Utils.equals(amount, schedule.amount)
            && Utils.equals(startDate, schedule.startDate)
            && Utils.equals(endDate, schedule.endDate)
            && Utils.equals(interval, schedule.interval);
  }

  @Override
  public int hashCode() {
    // Mirrors equals: saved rows hash the way BaseModel does.
    if (isSaved()) {
      return super.hashCode();
    }
    int result = super.hashCode();
    result = 31 * result + (id != null ? id.hashCode() : 0);
    result = 31 * result + (uid != null ? uid.hashCode() : 0);
    result = 31 * result + (drugId != null ? drugId.hashCode() : 0);
    result = 31 * result + patient;
    result = 31 * result + (time != null ? time.hashCode() : 0);
    // -0.0f compares equal to +0.0f, so both zeros add 0.
    result = 31 * result + (amount != +0.0f ? Float.floatToIntBits(amount) : 0);
    result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
    result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
    result = 31 * result + interval;
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
