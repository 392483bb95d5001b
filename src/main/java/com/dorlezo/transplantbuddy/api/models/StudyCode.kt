/*
 * Wraps a study code, sent or read under the JSON key "study_code".
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

data class StudyCode(@SerializedName("study_code") val code: String)
