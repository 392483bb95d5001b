/*
 * Validation response that holds a private id and code read from JSON.
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

data class StudyCodeValidatorResponse(@SerializedName("id") private val id: Int, @SerializedName("code") private val code: String)
