/*
 * Holds one patient measurement record that ORMLite stores in the patient_measurement table, that
 * Gson maps to and from JSON through the SerializedName keys, and that Android passes between
 * components as a Parcelable. Values are boxed numbers or strings, so an absent reading stays
 * null. Several values, among them fvc, pef, fev1 and psa, are kept as text and turned into Float
 * only when asked. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. asUri, dataFields and floatValueForKey each expose the non-null values under server
 * key names, which mostly match the SerializedName values.
 */
package com.dorlezo.transplantbuddy.api.models.patient_measurement;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.BaseModel;
import com.dorlezo.transplantbuddy.api.models.SourceData;
import com.dorlezo.transplantbuddy.utils.Utils;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class that defines Measurements of a patient.
 */
@DatabaseTable(tableName = "patient_measurement")
public class PatientMeasurement extends BaseModel {

    /**
     * Identifiers kept in the source field; asUri sends source as the source query parameter, so
     * these strings reach the server exactly as written here.
     */
    public static final String SOURCE_BODY_TRACE = "bodytrace-scale";
    public static final String SOURCE_SPIROBANK = "mir-spirobank-smart";
    public static final String SOURCE_BPMONITOR = "A&D_UA-651BLE";
    public static final String SOURCE_NONIN_3230 = "nonin-3230";
    public static final String SOURCE_SMART_ONE = "mir-smart-one";
    public static final String SOURCE_MANUAL = "pMp-app-manual";
    public static final String SOURCE_QRCODE = "pMp-app-QRcode";

    /**
     * Values meant for locationType; the constructors and setLocationType take any string, so
     * nothing in this class limits it to these two.
     */
    public static final String LOCATION_TYPE_CLINIC = "clinic";
    public static final String LOCATION_TYPE_HOME = "home";

    @SerializedName("patient_condition") @DatabaseField private Integer patientCondition;
    @SerializedName("condition_name")    @DatabaseField private String conditionName;
    /**
     * Package-private with no Gson name, so its JSON key is time. It holds the timestamp as text,
     * and getTimeParsed needs it to match the pattern of ApiConstants.DATETIME_FORMATTER.
     */
    @DatabaseField                                      String time;
    /**
     * Location type
     *
     * @see #LOCATION_TYPE_CLINIC
     * @see #LOCATION_TYPE_HOME
     */
    @SerializedName("location_type")     @DatabaseField private String locationType;
    @DatabaseField private Float weight;
    @DatabaseField private Float height;
    @SerializedName("bp_systolic")       @DatabaseField private Float bpSystolic;
    @SerializedName("bp_diastolic")      @DatabaseField private Float bpDiastolic;
    @DatabaseField private Float creatinine;
    @DatabaseField private Float hemoglobin;
    @SerializedName("cni_trough")     @DatabaseField private Float cniTrough;
    @SerializedName("white_cells")       @DatabaseField private Float whiteCells;
    @SerializedName("viral_load")        @DatabaseField private Float viralLoad;                 // decimal !!!
    /**
     * The zalsaren values, from fvc down to fef2575, are held as strings. Their ...Float getters
     * parse them on each call rather than storing numbers.
     */
    @SerializedName("fvc")               @DatabaseField private String fvc;
    @SerializedName("dyspnea")           @DatabaseField private Integer dyspnea;
    @SerializedName("breathlessness")    @DatabaseField private Integer breathlessness;
    @SerializedName("pulse_ox")          @DatabaseField private Integer pulseOx;
    @SerializedName("heart_rate")        @DatabaseField private Integer heartRate;
    @SerializedName("temperature")       @DatabaseField private Float temperature;
    @SerializedName("sputum_volume")     @DatabaseField private Float sputumVolume;
    @DatabaseField private String pef;
    @DatabaseField private String fev1;
    @SerializedName("fev1_fvc")          @DatabaseField private String fev1Fvc;
    @DatabaseField private String fev6;
    /**
     * The Java name fef2575 maps to the key fev25_75, which dataFields and floatValueForKey use as
     * well, so searching JSON or server keys for fef2575 finds nothing.
     */
    @SerializedName("fev25_75")          @DatabaseField private String fef2575;
    @DatabaseField private Integer esr;
    @DatabaseField private Float crp;
    @DatabaseField private Float phosphate;
    /**
     * ORMLite stores only a reference column for this foreign object, and foreignAutoRefresh makes
     * it load the SourceData's own columns when this row is queried. In a Parcel it travels as a
     * nested Parcelable.
     */
    @SerializedName("source_data")       @DatabaseField(foreign = true, foreignAutoRefresh = true) private SourceData sourceData;
    @DatabaseField private String source;
    @DatabaseField private Integer gfr;
    @DatabaseField private String psa;
    @SerializedName("oxygen_rate")       @DatabaseField private Integer oxygenRate;
    /**
     * Kept as one string; nothing in this class splits it or checks its format.
     */
    @SerializedName("location_coordinates") @DatabaseField private String locationCoordinates;
    @SerializedName("percent_predicted_fev1")  @DatabaseField private String percentPredictedFev1;
    @SerializedName("percent_predicted_fvc")  @DatabaseField private String percentPredictedFvc;
    @SerializedName("blood_glucose")  @DatabaseField private String bloodGlucose;
    /**
     * floatValueForKey returns this under dry_weight, but dataFields does not list it, asUri does
     * not send it and no constructor sets it.
     */
    @SerializedName("dry_weight")  @DatabaseField private Float dryWeight;

    /**
     * Has no SerializedName, so its JSON key is diarrhoea. It appears in dataFields but not in
     * asUri or floatValueForKey.
     */
    @DatabaseField private Integer diarrhoea;

    /**
     * Android looks up this public static field, which must be named CREATOR, to rebuild objects
     * from a Parcel; createFromParcel hands off to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PatientMeasurement> CREATOR =
            new Parcelable.Creator<PatientMeasurement>() {

                public PatientMeasurement createFromParcel(Parcel in) {
                    return new PatientMeasurement(in);
                }

                public PatientMeasurement[] newArray(int size) {
                    return new PatientMeasurement[size];
                }
            };

    /**
     * Sets the common fields, the vitals and the lab values given, then marks the record for
     * publishing with setPublish(true). Every field not passed, including all the text-held
     * values, stays null.
     */
    public PatientMeasurement(Integer patientCondition, String conditionName, String time, String locationType, Float weight, Float height, Float bpSystolic, Float bpDiastolic, Integer heartRate,
                              Float creatinine, Float hemoglobin, Float cniTrough, Float whiteCells, Float viralLoad, String source) {
        super();
        this.patientCondition  = patientCondition;
        this.conditionName     = conditionName;
        this.time              = time;
        this.locationType      = locationType;
        this.weight            = weight;
        this.height            = height;
        this.bpSystolic        = bpSystolic;
        this.bpDiastolic       = bpDiastolic;
        this.heartRate         = heartRate;
        this.creatinine        = creatinine;
        this.hemoglobin        = hemoglobin;
        this.cniTrough         = cniTrough;
        this.whiteCells        = whiteCells;
        this.viralLoad         = viralLoad;

        this.source = source;
        setPublish(true);
    }

    /**
     * Variant that sets only blood pressure and heart rate beside the common fields, and also
     * calls setPublish(true).
     */
    public PatientMeasurement(Integer patientCondition, String conditionName, String time, String locationType, Float bpSystolic, Float bpDiastolic, Integer heartRate,  String source) {
        super();
        this.patientCondition  = patientCondition;
        this.conditionName     = conditionName;
        this.time              = time;
        this.locationType      = locationType;
        this.bpSystolic        = bpSystolic;
        this.bpDiastolic       = bpDiastolic;
        this.heartRate         = heartRate;

        this.source = source;
        setPublish(true);
    }

    /**
     * Variant that sets only pulseOx and heartRate beside the common fields, and also calls
     * setPublish(true).
     */
    public PatientMeasurement(Integer patientCondition, String conditionName, String time, String locationType, Integer pulseOx, Integer heartRate,  String source) {
        super();
        this.patientCondition  = patientCondition;
        this.conditionName     = conditionName;
        this.time              = time;
        this.locationType      = locationType;
        this.pulseOx           = pulseOx;
        this.heartRate         = heartRate;

        this.source = source;
        setPublish(true);
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from rows. This one does not call
     * setPublish, so publish keeps whatever BaseModel gives it.
     */
    public PatientMeasurement() {
        super();
    }

    // Getters
    public Integer getPatientCondition() {
        return patientCondition;
    }

    public String getTime() {
        return time;
    }

    /**
     * Parses time with the shared ApiConstants.DATETIME_FORMATTER on every call. A ParseException
     * reaches the caller when the text does not match that formatter's pattern.
     */
    public Date getTimeParsed() throws ParseException {
        return ApiConstants.DATETIME_FORMATTER.parse(getTime());
    }

    public String getLocationType() {
        return locationType;
    }

    public Float getWeight() {
        return weight;
    }

    public Float getHeight() {
        return height;
    }

    public Float getBpSystolic() {
        return bpSystolic;
    }

    public Float getBpDiastolic() {
        return bpDiastolic;
    }

    public Float getCreatinine() {
        return creatinine;
    }

    public Float getHemoglobin() {
        return hemoglobin;
    }

    public Float getCniTrough() {
        return cniTrough;
    }

    public Float getWhiteCells() {
        return whiteCells;
    }

    public Float getViralLoad() {
        return viralLoad;
    }

    public Integer getGfr() {
        return gfr;
    }

    public String getFvc() {
        return fvc;
    }

    /**
     * Float.valueOf turns "2.85" into 2.85f and null stays null, but text that is not a number
     * throws NumberFormatException. The other ...Float getters below, for string fields, follow
     * the same rule.
     */
    public Float getFvcFloat() {
        return fvc == null ? null : Float.valueOf(fvc);
    }

    public Integer getDyspnea() {
        return dyspnea;
    }

    public Integer getPulseOx() {
        return pulseOx;
    }

    public String getConditionName() {
        return conditionName;
    }

    public Float getTemperature() {
        return temperature;
    }

    public Float getSputumVolume() {
        return sputumVolume;
    }

    public Integer getBreathlessness() {
        return breathlessness;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    /**
     * When heartRate is null, String.format with %d prints the text null instead of throwing.
     * Locale.ENGLISH keeps ASCII digits whatever the device locale, so 72 gives "72".
     */
    public String getHeartRateStr() {
        return String.format(Locale.ENGLISH, "%d", heartRate);
    }

    public String getPef() {
        return pef;
    }

    public Float getPefFloat() {
        return pef == null ? null : Float.valueOf(pef);
    }

    public String getFev1() {
        return fev1;
    }
    public Float getFev1Float() {
        return fev1 == null ? null : Float.valueOf(fev1);
    }

    public Float getFef2575Float() {
        return fef2575 == null ? null : Float.valueOf(fef2575);
    }
    public Float getFev1FvcFloat() {
        return fev1Fvc == null ? null : Float.valueOf(fev1Fvc);
    }

    public String getFev1Fvc() {
        return fev1Fvc;
    }

    public String getFev6() {
        return fev6;
    }

    public String getFef2575() {
        return fef2575;
    }

    public Integer getEsr() {
        return esr;
    }

    public Float getCrp() {
        return crp;
    }

    public Float getPhosphate() {
        return phosphate;
    }

    public SourceData getSourceData() {
        return sourceData;
    }

    public String getSource() {
        return source;
    }

    public Integer getOxygenRate() {
        return oxygenRate;
    }

    public void setPatientCondition(Integer patientCondition) {
        this.patientCondition = patientCondition;
    }

    public Float getDryWeight() {
        return dryWeight;
    }

    public void setDryWeight(Float dryWeight) {
        this.dryWeight = dryWeight;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public void setBpSystolic(Float bpSystolic) {
        this.bpSystolic = bpSystolic;
    }

    public void setBpDiastolic(Float bpDiastolic) {
        this.bpDiastolic = bpDiastolic;
    }

    public void setCreatinine(Float creatinine) {
        this.creatinine = creatinine;
    }

    public void setHemoglobin(Float hemoglobin) {
        this.hemoglobin = hemoglobin;
    }

    public void setCniTrough(Float cniTrough) {
        this.cniTrough = cniTrough;
    }

    public void setPulseOx(Integer pulseOx) {
        this.pulseOx = pulseOx;
    }

    public void setOxygenRate(Integer oxygenRate) {
        this.oxygenRate = oxygenRate;
    }

    public void setDyspnea(Integer dyspnea) {
        this.dyspnea = dyspnea;
    }

    public void setBreathlessness(Integer breathlessness) {
        this.breathlessness = breathlessness;
    }

    public void setFvc(String fvc) {
        this.fvc = fvc;
    }

    public void setPSA(String psa) {
        this.psa = psa;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    /**
     * Takes a primitive float, so a caller cannot clear the value through this setter; the
     * argument is boxed into the field.
     */
    public void setSputumVolume(float sputumVolume) {
        this.sputumVolume = sputumVolume;
    }

    public void setPef(String pef) {
        this.pef = pef;
    }

    public void setFev1(String fev1) {
        this.fev1 = fev1;
    }

    public void setFev1Fvc(String fev1Fvc) {
        this.fev1Fvc = fev1Fvc;
    }

    public void setFev6(String fev6) {
        this.fev6 = fev6;
    }

    public void setFef2575(String fef2575) {
        this.fef2575 = fef2575;
    }

    public void setEsr(Integer esr) {
        this.esr = esr;
    }

    public void setCrp(Float crp) {
        this.crp = crp;
    }

    public void setPhosphate(Float phosphate) {
        this.phosphate = phosphate;
    }

    public void setSourceData(SourceData sourceData) {
        this.sourceData = sourceData;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPsa() {
        return psa;
    }

    /**
     * Runs the stored text through Utils.formattedStringNumericValue instead of returning it raw.
     * The database, writeToParcel and getPercentPredictedFev1Float all use the raw string.
     */
    public String getPercentPredictedFev1() {
        return Utils.formattedStringNumericValue(percentPredictedFev1);
    }

    public void setPercentPredictedFev1(String percentPredictedFev1) {
        this.percentPredictedFev1 = percentPredictedFev1;
    }

    public String getPercentPredictedFvc() {
        return Utils.formattedStringNumericValue(percentPredictedFvc);
    }

    public void setPercentPredictedFvc(String percentPredictedFvc) {
        this.percentPredictedFvc = percentPredictedFvc;
    }

    /**
     * Parses the raw stored text, not the formatted value that getPercentPredictedFev1 returns.
     */
    public Float getPercentPredictedFev1Float() {
        return percentPredictedFev1 == null ? null : Float.valueOf(percentPredictedFev1);
    }

    public Float getPercentPredictedFvcFloat() {
        return percentPredictedFvc == null ? null : Float.valueOf(percentPredictedFvc);
    }

    public Float getPsaFloat() {
        return psa == null ? null : Float.valueOf(psa);
    }

    public void setWhiteCells(Float whiteCells) {
        this.whiteCells = whiteCells;
    }

    public void setViralLoad(Float viralLoad) {
        this.viralLoad = viralLoad;
    }

    public void setGfr(Integer gfr) {
        this.gfr = gfr;
    }


    /**
     * String.valueOf goes through Float.toString, so 1.25f gives "1.25" with no fixed number of
     * decimals, and null gives "null". The two getters that follow work the same way.
     */
    public String getCreatinineStr() {
        return String.valueOf(creatinine);
    }
    public String getViralLoadStr() {
        return String.valueOf(viralLoad);
    }
    public String getWhiteCellsStr() {
        return String.valueOf(whiteCells);
    }


    // Other getter methods
    public String getBloodPressureStr() {
        // %.0f rounds each side half-up to a whole number, so 120.4f and 79.6f give "120/80". A
        // null side prints as null, so check hasBloodPressure first when both sides must be
        // present.
        return String.format(Locale.ENGLISH,"%.0f/%.0f", bpSystolic, bpDiastolic);
    }
    /**
     * One decimal place with an English decimal point, so 68.46f gives "68.5"; a null weight gives
     * "null".
     */
    public String getWeightStr() { return String.format(Locale.ENGLISH, "%.1f", weight); }
    /**
     * Returns the raw stored text with no unit, unlike getFev1Str and getFef2575Str.
     */
    public String getFvcStr() {return fvc;}
    /**
     * Appends the unit to the stored text, so "2.5" gives "2.5 L". No Locale is passed, but %s
     * copies the string as it is. A null value yields "null L".
     */
    public String getFev1Str() {return String.format("%s L",fev1);}

    // FEV1/FVC ratio shown as a whole percentage
    public String getFev1FvcStr() {return fev1Fvc == null ? null : String.format("%d%%",Math.round(getFev1FvcFloat() * 100));}
    /**
     * Adds the L/s unit to the stored text, so "3.1" gives "3.1 L/s"; null gives "null L/s".
     */
    public String getFef2575Str() {return String.format("%s L/s",fef2575);}
    /**
     * Whole number with ASCII digits, so 97 gives "97"; null prints as null.
     */
    public String getPulseOxStr() { return String.format(Locale.ENGLISH, "%d", pulseOx); }
    public String getTemperatureStr() { return String.format(Locale.ENGLISH, "%.1f", temperature); }

    /**
     * Rounds half-up to one decimal place, so 12.25f gives "12.3"; null prints as null.
     */
    public String getSputumVolumeStr() { return String.format(Locale.ENGLISH, "%.1f", sputumVolume); }
    /**
     * These integer values print with %d and Locale.ENGLISH, and a null value prints as null.
     */
    public String getBreathlessnessStr() { return String.format(Locale.ENGLISH, "%d", breathlessness); }
    public String getDyspneaStr() { return String.format(Locale.ENGLISH, "%d", dyspnea); }
    /**
     * Needs both sides, whereas dataFields reports bp when either one is set.
     */
    public boolean hasBloodPressure() { return (bpSystolic != null && bpDiastolic != null); }

    public String getLocationCoordinates() {
        return locationCoordinates;
    }


    public String getBloodGlucose() {

        return bloodGlucose;

    }

    public void setLocationCoordinates(String locationCoordinates) {
        this.locationCoordinates = locationCoordinates;
    }
    public void setBloodGlucose(String bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }


    public Integer getDiarrhoea() {
        return diarrhoea;
    }

    public void setDiarrhoea(Integer diarrhoea) {
        this.diarrhoea = diarrhoea;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass writes its own fields first. The Parcel constructor's super(in) must read
        // those fields back before it reads any field declared here.
        super.writeToParcel(out, flags);

        // writeValue stores a type tag with each boxed number, so a null survives the round trip
        // and readValue returns null. writeString also carries null strings.
        out.writeValue(this.patientCondition);
        out.writeString(this.time);
        out.writeString(this.locationType);
        out.writeString(this.conditionName);
        out.writeValue(this.weight);
        out.writeValue(this.height);
        out.writeValue(this.bpSystolic);
        out.writeValue(this.bpDiastolic);
        out.writeValue(this.creatinine);
        out.writeValue(this.hemoglobin);
        out.writeValue(this.cniTrough);
        out.writeValue(this.whiteCells);
        out.writeValue(this.viralLoad);
        out.writeString(this.fvc);
        out.writeValue(this.dyspnea);
        out.writeValue(this.breathlessness);
        out.writeValue(this.pulseOx);
        out.writeValue(this.heartRate);
        out.writeValue(this.temperature);
        out.writeValue(this.sputumVolume);
        out.writeString(this.pef);
        out.writeString(this.fev1);
        out.writeString(this.fev1Fvc);
        out.writeString(this.fev6);
        out.writeString(this.fef2575);
        out.writeValue(this.esr);
        out.writeValue(this.crp);
        out.writeValue(this.phosphate);
        // flags pass on to SourceData's own writeToParcel. The reader uses SourceData's class
        // loader to find that class's CREATOR.
        out.writeParcelable(this.sourceData, flags);
        out.writeString(this.source);
        out.writeValue(this.gfr);
        out.writeString(this.psa);
        out.writeValue(this.oxygenRate);
        out.writeString(this.locationCoordinates);
        out.writeString(this.percentPredictedFev1);
        out.writeString(this.percentPredictedFvc);
        out.writeString(this.bloodGlucose);
        out.writeValue(this.dryWeight);
        out.writeValue(this.diarrhoea);

    }

    /**
     * Reads must follow exactly the order and types that writeToParcel uses, starting with
     * super(in). Adding, removing or reordering one field on either side shifts every value after
     * it.
     */
    protected PatientMeasurement(Parcel in) {
        super(in);

        // Each cast holds only while this readValue lines up with a writeValue of the same boxed
        // type. If the order drifts, a read can fail with ClassCastException or put one field's
        // value into another of the same type.
        this.patientCondition = (Integer) in.readValue(Integer.class.getClassLoader());
        this.time = in.readString();
        this.locationType = in.readString();
        this.conditionName = in.readString();
        this.weight = (Float)in.readValue(Float.class.getClassLoader());
        this.height = (Float)in.readValue(Float.class.getClassLoader());
        this.bpSystolic = (Float)in.readValue(Float.class.getClassLoader());
        this.bpDiastolic = (Float)in.readValue(Float.class.getClassLoader());
        this.creatinine = (Float)in.readValue(Float.class.getClassLoader());
        this.hemoglobin = (Float)in.readValue(Float.class.getClassLoader());
        this.cniTrough = (Float)in.readValue(Float.class.getClassLoader());
        this.whiteCells = (Float)in.readValue(Float.class.getClassLoader());
        this.viralLoad = (Float)in.readValue(Float.class.getClassLoader());
        this.fvc = in.readString();
        this.dyspnea = (Integer) in.readValue(Integer.class.getClassLoader());
        this.breathlessness = (Integer) in.readValue(Integer.class.getClassLoader());
        this.pulseOx = (Integer) in.readValue(Integer.class.getClassLoader());
        this.heartRate = (Integer) in.readValue(Integer.class.getClassLoader());
        this.temperature = (Float)in.readValue(Float.class.getClassLoader());
        this.sputumVolume = (Float)in.readValue(Float.class.getClassLoader());
        this.pef = in.readString();
        this.fev1 = in.readString();
        this.fev1Fvc = in.readString();
        this.fev6 = in.readString();
        this.fef2575 = in.readString();
        this.esr = (Integer) in.readValue(Integer.class.getClassLoader());
        this.crp = (Float) in.readValue(Float.class.getClassLoader());
        this.phosphate = (Float)in.readValue(Float.class.getClassLoader());
        this.sourceData = (SourceData) in.readParcelable(SourceData.class.getClassLoader());
        this.source = in.readString();
        this.gfr = (Integer) in.readValue(Integer.class.getClassLoader());
        this.psa = in.readString();
        this.oxygenRate = (Integer) in.readValue(Integer.class.getClassLoader());
        this.locationCoordinates = in.readString();
        this.percentPredictedFev1 = in.readString();
        this.percentPredictedFvc = in.readString();
        this.bloodGlucose = in.readString();
        this.dryWeight = (Float)in.readValue(Float.class.getClassLoader());
        this.diarrhoea = (Integer) in.readValue(Integer.class.getClassLoader());

    }

    /**
     * Encode a PatientMeasurement in a URI that can be sent to the server. Null values will be omitted,
     * so can be used to send a partial PatientMeasurement
     *
     * @return the URI representing the request.
     */

    public Uri asUri() throws NoSuchFieldException, IllegalAccessException {
        // Starts from ApiConstants.BASE_URL and adds the add_measurement path segment. It then
        // appends location_type, time, source and method=device with no null check, unlike the
        // loop below, which skips null values.
        Uri.Builder builder = Uri.parse(ApiConstants.BASE_URL).buildUpon()
                .appendPath("add_measurement")
                .appendQueryParameter("location_type", locationType)
                .appendQueryParameter("time", time)
                .appendQueryParameter("source", source)
                .appendQueryParameter("method", "device");
        Class<?> clazz = getClass();
        // Only these eleven fields are read, by reflection. getDeclaredField searches only fields
        // declared on the runtime class, so renaming one here or in the declarations without the
        // other makes it throw NoSuchFieldException.
        for (String field : Arrays.asList("weight", "height", "bpSystolic", "bpDiastolic", "heartRate", "creatinine", "hemoglobin", "cniTrough", "whiteCells", "viralLoad", "gfr")) {
            Field f = clazz.getDeclaredField(field);
            // The fields are private, so f.get would throw IllegalAccessException without
            // setAccessible(true).
            f.setAccessible(true);
            Object o = f.get(this);
            if (o != null) {
                SerializedName annotation = f.getAnnotation(SerializedName.class);
                if (annotation != null) {
                    // The key switches to the JSON name where one exists, so bpSystolic 120.0f is
                    // sent as bp_systolic=120.0, while weight, which has no SerializedName, is
                    // sent as weight. Reassigning the loop variable affects only this pass.
                    field = annotation.value();
                }
                builder = builder.appendQueryParameter(field, o.toString());
            }
        }

        return builder.build();
    }
    /**
     * Lists the server keys of the values that are set, in the fixed order of the checks below; an
     * empty list means no value is set. The two blood-pressure values collapse into one bp entry.
     * dryWeight, the percent-predicted values, condition, time, location type and source are not
     * checked. For example, weight 70f plus only bpDiastolic 80f gives [weight, bp].
     */
    public List<String> dataFields() {
        List<String> fields = new ArrayList<>();
        if (weight != null) {
            fields.add("weight");
        }
        if (height != null) {
            fields.add("height");
        }
        // Either side alone is enough to report bp.
        if (bpSystolic != null || bpDiastolic != null) {
            fields.add("bp");
        }
        if (creatinine != null) {
            fields.add("creatinine");
        }
        if (hemoglobin != null) {
            fields.add("hemoglobin");
        }
        if (cniTrough != null) {
            fields.add("cni_trough");
        }
        if (whiteCells != null) {
            fields.add("white_cells");
        }
        if (viralLoad != null) {
            fields.add("viral_load");
        }
        if (fvc != null) {
            fields.add("fvc");
        }
        if (dyspnea != null) {
            fields.add("dyspnea");
        }
        if (breathlessness != null) {
            fields.add("breathlessness");
        }
        if (pulseOx != null) {
            fields.add("pulse_ox");
        }
        if (heartRate != null) {
            fields.add("heart_rate");
        }
        if (temperature != null) {
            fields.add("temperature");
        }
        if (diarrhoea != null) {
            fields.add("diarrhoea");
        }
        if (sputumVolume != null) {
            fields.add("sputum_volume");
        }
        if (pef != null) {
            fields.add("pef");
        }
        if (fev1 != null) {
            fields.add("fev1");
        }
        if (fev1Fvc != null) {
            fields.add("fev1_fvc");
        }
        if (fev6 != null) {
            fields.add("fev6");
        }
        // Reported under the JSON key fev25_75, not under the field name.
        if (fef2575 != null) {
            fields.add("fev25_75");
        }
        if (esr != null) {
            fields.add("esr");
        }
        if (crp != null) {
            fields.add("crp");
        }
        if (phosphate != null) {
            fields.add("phosphate");
        }
        if (bloodGlucose != null) {
            fields.add("blood_glucose");
        }
        if (oxygenRate != null) {
            fields.add("oxygen_rate");
        }
        if (gfr != null) {
            fields.add("gfr");
        }
        if (psa != null) {
            fields.add("psa");
        }
        if (locationCoordinates != null) {
            fields.add("location_coordinates");
        }
        return fields;
    }

    /**
     * Widens a boxed Integer to Float and keeps null, so 97 becomes 97.0f. A direct (float) cast
     * of a null Integer would unbox it and throw NullPointerException.
     */
    Float floatFromInteger(Integer integer) {
        return integer == null ? null : (float) integer;
    }

    /**
     * Returns a value as Float for its server key. Integer fields go through floatFromInteger and
     * text fields through their ...Float getters, so pulse_ox 97 returns 97.0f and fvc "2.85"
     * returns 2.85f. Several keys have no case, among them bp from dataFields, dyspnea, pef,
     * fev1_fvc, fev6, gfr, diarrhoea and blood_glucose; these fall to default and return null, as
     * does a known key whose value is absent. A null key throws NullPointerException in the String
     * switch.
     */
    public Float floatValueForKey(String key) {
        switch (key) {
            case "weight":
                return weight;
            case "height":
                return height;
            case "bp_diastolic":
                return bpDiastolic;
            case "bp_systolic":
                return bpSystolic;
            case "creatinine":
                return creatinine;
            case "hemoglobin":
                return hemoglobin;
            case "cni_trough":
                return cniTrough;
            case "white_cells":
                return whiteCells;
            case "viral_load":
                return viralLoad;
            case "fvc":
                // Parsing happens here, so text that is not a number throws NumberFormatException
                // out of this method instead of giving null; the fev1, fev25_75 and psa cases
                // behave the same way.
                return getFvcFloat();
            case "breathlessness":
                return floatFromInteger(breathlessness);
            case "pulse_ox":
                return floatFromInteger(pulseOx);
            case "heart_rate":
                return floatFromInteger(heartRate);
            case "temperature":
                return temperature;
            case "sputum_volume":
                return sputumVolume;
            case "fev1":
                return getFev1Float();
            case "fev25_75":
                return getFef2575Float();
            case "esr":
                return floatFromInteger(esr);
            case "crp":
                return crp;
            case "phosphate":
                return phosphate;
            case "oxygen_rate":
                return floatFromInteger(oxygenRate);
            case "dry_weight":
                return dryWeight;
            // Unlike dataFields, this switch handles psa and dry_weight, so a caller that only
            // walks dataFields never asks for dry_weight.
            case "psa":
                return getPsaFloat();
            default:
                return null;
        }
    }
}
