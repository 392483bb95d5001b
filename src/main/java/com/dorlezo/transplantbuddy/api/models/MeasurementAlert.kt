/*
 * Stores a threshold alert on one measurement field, kept by ORMLite in the measurementAlert table
 * and read by Gson. compareAgainstThreshold looks up that field in a PatientMeasurement and tests
 * it against the threshold using the stored Comparison. It returns false whenever the value, the
 * comparison or the threshold is missing. Parceling carries every stored column except hospitals.
 */
package com.dorlezo.transplantbuddy.api.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement

import java.util.ArrayList

@DatabaseTable(tableName = "measurementAlert")
class MeasurementAlert() : Parcelable {

    @DatabaseField(id = true)
    private var id: Int? = null

    @DatabaseField
    private var publish: Boolean? = null

    @SerializedName("measurement_field")
    @DatabaseField
    private var measurementField: String? = null

    @DatabaseField
    private var comparison: Comparison? = null

    @DatabaseField
    var threshold: Float? = null
        private set

    @SerializedName("message_prefix")
    @DatabaseField
    private var messagePrefix: String? = null

    @SerializedName("include_voice_alert")
    @DatabaseField
    private var includeVoiceAlert: Boolean? = null

    @SerializedName("voice_message")
    @DatabaseField
    private var voiceMessage: String? = null

    /**
     * Has no DatabaseField annotation, so it is not a column in the table.
     */
    val delay: Int = 5

    /**
     * Stored as a serialized blob and left out of the parcel, so a parceled copy starts with an
     * empty list.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private var hospitals: ArrayList<Int> = ArrayList()

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as Int?
        publish = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        measurementField = parcel.readString()
        // A null string means no comparison was set. valueOf throws if the name matches no
        // Comparison constant.
        parcel.readString()?.let {
            comparison = Comparison.valueOf(it)
        }
        threshold = parcel.readValue(Float::class.java.classLoader) as? Float
        messagePrefix = parcel.readString()
        includeVoiceAlert = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        voiceMessage = parcel.readString()
    }

    /**
     * Builds a "transplant" URI with the field as its scheme-specific part. A null field becomes
     * the text "null", because Kotlin's toString on null returns it.
     */
    fun getUri(): Uri = Uri.fromParts("transplant", measurementField.toString(), null)

    fun compareAgainstThreshold(patientMeasurement: PatientMeasurement): Boolean {
        // Returns false if the measurement has no float for this field. For example, a value of
        // 38.5 and a threshold of 38.0 are passed to ComparisonAction together with the stored
        // comparison.
        val field = patientMeasurement.floatValueForKey(measurementField) ?: return false
        if (comparison == null || threshold == null) return false
        return ComparisonAction.compare(comparison!!, field, threshold!!)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(publish)
        parcel.writeString(measurementField)
        parcel.writeString(comparison?.name)
        parcel.writeValue(threshold)
        parcel.writeString(messagePrefix)
        parcel.writeValue(includeVoiceAlert)
        parcel.writeString(voiceMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MeasurementAlert> {
        /**
         * Column names for ORMLite queries. They match the property names of the annotated fields.
         */
        const val MEASUREMENT_FIELD_NAME = "measurementField"
        const val ID_FIELD_NAME = "id"

        override fun createFromParcel(parcel: Parcel): MeasurementAlert {
            return MeasurementAlert(parcel)
        }

        override fun newArray(size: Int): Array<MeasurementAlert?> {
            return arrayOfNulls(size)
        }
    }
}
