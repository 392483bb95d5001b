/*
 * Links a question to a format string, parsed by Gson from the named keys and made Parcelable for
 * passing between components.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * As a data class, it compares and hashes by both question and format, so two hints with equal
 * strings count as equal.
 */
data class SurveyQuestionFormattingHint(
    @SerializedName("question") var question: String,
    @SerializedName("format") var format: String
) : Parcelable {

    /**
     * Reads fields positionally, in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(question)
        parcel.writeString(format)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SurveyQuestionFormattingHint> {
        override fun createFromParcel(parcel: Parcel): SurveyQuestionFormattingHint =
            SurveyQuestionFormattingHint(parcel)

        override fun newArray(size: Int): Array<SurveyQuestionFormattingHint?> =
            arrayOfNulls(size)
    }
}
