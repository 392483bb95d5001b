package com.dorlezo.transplantbuddy.api.models.patient_measurement

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Stored inside ZalsarenMeasurement's serialized flowRates column, so changing fields can stop
 * cached rows from deserializing.
 */
data class FlowRate(
    @SerializedName(KEY_FLOW_RATE)
    var flowRate: Float? = null, //  The flow rate calculated from the current time-step

    @SerializedName(KEY_TIME_STEP)
    var timeStep: Float? = null, // The time interval used for observation

    @SerializedName(KEY_VOLUME_STEP)
    var volumeStep: Int? = null, //How many revolutions have been counted to calculate the time-step

) : Serializable
