/*
 * Shared field names: ZalsarenMeasurement uses them both as Gson names and as the entries
 * dataFields returns, and FlowRate and FlowValue use the time, value and step keys, so changing a
 * value changes the JSON.
 */
package com.dorlezo.transplantbuddy.api.models.patient_measurement

const val KEY_PATIENT = "patient"
const val KEY_START_TIME = "start_time"
const val KEY_TEST_TYPE = "test_type"
const val KEY_SOURCE_DATA = "source_data"
const val KEY_SOURCE = "source"
const val KEY_FVC = "fvc"
const val KEY_PEF = "pef"
const val KEY_FEV_1 = "fev1"
const val KEY_FEV_1_FVC = "fev1_fvc"
const val KEY_FEV_6 = "fev6"
const val KEY_FEF_25_75 = "fef25_75"
const val KEY_FLOW_VALUES = "flow_values"
const val KEY_PERCENT_PREDICTED_FVC = "percent_predicted_fvc"
const val KEY_PERCENT_PREDICTED_FEV1 = "percent_predicted_fev1"
const val KEY_TIME = "time"
const val KEY_VALUE = "value"

const val KEY_FLOW_RATE = "flow_rate"
const val KEY_VOLUME_STEP = "volume_step"
const val KEY_TIME_STEP = "time_step"

const val KEY_FLOW_RATES = "flow_rates"
