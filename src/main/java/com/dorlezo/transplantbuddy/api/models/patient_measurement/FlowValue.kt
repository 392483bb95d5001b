/*
 * Holds one time and value pair in the old flow format; it is Serializable because
 * ZalsarenMeasurement stores lists of it in a serialized column.
 */
package com.dorlezo.transplantbuddy.api.models.patient_measurement

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Deprecated(
    message = "FlowValue has been deprecated. Use FlowRate instead. This model will remain for the purpose of migrating old measurements cached locally but new measurements should ignore it.",
)
data class FlowValue(
    @SerializedName(KEY_TIME)
    var time: String? = null,

    @SerializedName(KEY_VALUE)
    var value: Float? = null
) : Serializable
