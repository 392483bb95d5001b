/*
 * Models a spirometry test record that is mapped three ways: Gson reads and writes it by the KEY_
 * names, ORMLite persists it to the spirometrytest table with id as primary key, and Android
 * parcels a subset of its fields. dataFields reports which keyed fields are set, and two getters
 * format the percent-predicted values through Utils. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.dorlezo.transplantbuddy.api.models.patient_measurement

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.dorlezo.transplantbuddy.api.models.SourceData
import com.dorlezo.transplantbuddy.utils.Utils

import java.util.ArrayList

@DatabaseTable(tableName = "spirometrytest")
class ZalsarenMeasurement() : Parcelable {
    @SerializedName(KEY_PATIENT)
    @DatabaseField
    var patient: Int? = null

    @SerializedName(KEY_START_TIME)
    @DatabaseField
    var startTime: String? = null

    @SerializedName(KEY_TEST_TYPE)
    @DatabaseField
    var testType: String? = null

    /**
     * ORMLite stores only the foreign row's id here and, with foreignAutoRefresh, loads the whole
     * SourceData when this row is queried.
     */
    @SerializedName(KEY_SOURCE_DATA)
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var sourceData: SourceData? = null

    @SerializedName(KEY_SOURCE)
    @DatabaseField
    var source: String? = null

    @SerializedName(KEY_FVC)
    @DatabaseField
    var fvc: String? = null

    @SerializedName(KEY_PEF)
    @DatabaseField
    var pef: String? = null

    @SerializedName(KEY_FEV_1)
    @DatabaseField
    var fev1: String? = null

    @SerializedName(KEY_FEV_1_FVC)
    @DatabaseField
    var fev1Fvc: String? = null

    @SerializedName(KEY_FEV_6)
    @DatabaseField
    var fev6: String? = null

    @SerializedName(KEY_FEF_25_75)
    @DatabaseField
    var fef2575: String? = null

    /**
     * Stored as a Java-serialized blob, so FlowValue must keep deserializing for rows cached
     * earlier.
     */
    @Deprecated("`flowValues` has been deprecated. Use `flowRates` instead. This field will remain in the model for the purpose of migrating old measurements cached locally, but new measurements should ignore it")
    @SerializedName(KEY_FLOW_VALUES)
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var flowValues: ArrayList<FlowValue>? = null

    /**
     * Also a serialized blob; see FlowRate for why its fields must stay stable.
     */
    @SerializedName(KEY_FLOW_RATES)
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var flowRates: ArrayList<FlowRate>? = null

    @SerializedName(KEY_PERCENT_PREDICTED_FVC)
    @DatabaseField
    var percentPredictedFvc: String? = null

    @SerializedName(KEY_PERCENT_PREDICTED_FEV1)
    @DatabaseField
    var percentPredictedFev1: String? = null

    /**
     * Primary key in ORMLite; it is not written to the parcel.
     */
    @DatabaseField(id = true)
    var id: Int? = null

    /**
     * Both rounded getters are computed from the raw strings on each read and are neither stored
     * in the table nor parcelled.
     */
    val percentPredictedFev1Rounded: String
        get() {
            return Utils.formattedStringNumericValue(percentPredictedFev1)
        }

    val percentPredictedFvcRounded: String
        get() {
            return Utils.formattedStringNumericValue(percentPredictedFvc)
        }

    /**
     * Reads values in the same order writeToParcel wrote them; patient, id, flowValues and
     * flowRates are not in the parcel, so they stay null after unparcelling.
     */
    constructor(parcel: Parcel) : this() {
        startTime = parcel.readString()
        testType = parcel.readString()
        sourceData = parcel.readParcelable(SourceData::class.java.classLoader)
        source = parcel.readString()
        fvc = parcel.readString()
        pef = parcel.readString()
        fev1 = parcel.readString()
        fev1Fvc = parcel.readString()
        fev6 = parcel.readString()
        fef2575 = parcel.readString()
        percentPredictedFvc = parcel.readString()
        percentPredictedFev1 = parcel.readString()
    }

    /**
     * Lists the KEY_ name of each non-null field in declaration order, leaving out id; for example
     * a measurement with only fvc and pef set yields ["fvc", "pef"], and one with nothing set
     * yields an empty list.
     */
    fun dataFields(): List<String> {
        val result = ArrayList<String>()

        if (this.patient != null) {
            result.add(KEY_PATIENT)
        }

        if (this.startTime != null) {
            result.add(KEY_START_TIME)
        }

        if (this.testType != null) {
            result.add(KEY_TEST_TYPE)
        }

        if (this.sourceData != null) {
            result.add(KEY_SOURCE_DATA)
        }

        if (this.source != null) {
            result.add(KEY_SOURCE)
        }

        if (this.fvc != null) {
            result.add(KEY_FVC)
        }

        if (this.pef != null) {
            result.add(KEY_PEF)
        }

        if (this.fev1 != null) {
            result.add(KEY_FEV_1)
        }

        if (this.fev1Fvc != null) {
            result.add(KEY_FEV_1_FVC)
        }

        if (this.fev6 != null) {
            result.add(KEY_FEV_6)
        }

        if (this.fef2575 != null) {
            result.add(KEY_FEF_25_75)
        }

        if (this.flowValues != null) {
            result.add(KEY_FLOW_VALUES)
        }

        if (this.flowRates != null) {
            result.add(KEY_FLOW_RATES)
        }

        if (this.percentPredictedFvc != null) {
            result.add(KEY_PERCENT_PREDICTED_FVC)
        }

        if (this.percentPredictedFev1 != null) {
            result.add(KEY_PERCENT_PREDICTED_FEV1)
        }


        return result
    }



    /**
     * Any field added here must be read back at the same position in the parcel constructor, or
     * every later value shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(startTime)
        parcel.writeString(testType)
        // A null sourceData is written as a null marker, and readParcelable returns null for it.
        parcel.writeParcelable(sourceData, flags)
        parcel.writeString(source)
        parcel.writeString(fvc)
        parcel.writeString(pef)

        parcel.writeString(fev1)
        parcel.writeString(fev1Fvc)

        parcel.writeString(fev6)
        parcel.writeString(fef2575)
        parcel.writeString(percentPredictedFvc)
        parcel.writeString(percentPredictedFev1)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Kotlin emits the static CREATOR field that Android looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<ZalsarenMeasurement> {
        override fun createFromParcel(parcel: Parcel): ZalsarenMeasurement {
            return ZalsarenMeasurement(parcel)
        }

        override fun newArray(size: Int): Array<ZalsarenMeasurement?> {
            return arrayOfNulls(size)
        }
    }
}

const val SOURCE_MANUAL: String = "pMp-app-manual"
const val SOURCE_SPIROBANK: String = "mir-spirobank-smart"
const val SOURCE_SMART_ONE: String = "mir-smart-one"
