/*
 * Holds one survey condition as three strings that Gson fills from the JSON keys given in
 * SerializedName. It can be passed between Android components as a Parcelable.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SurveyCondition(
    @SerializedName("question") var question: String,
    @SerializedName("observing_question") var observingQuestion: String,
    @SerializedName("if_answer") var ifAnswer: String
) : Parcelable {

    /**
     * Reads fields in the exact order writeToParcel writes them: question, observingQuestion,
     * ifAnswer.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Keep this order in step with the parcel constructor, or the values land in the wrong
        // fields with no error.
        dest.writeString(question)
        dest.writeString(observingQuestion)
        dest.writeString(ifAnswer)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SurveyCondition> {
        override fun createFromParcel(parcel: Parcel): SurveyCondition =
            SurveyCondition(parcel)

        override fun newArray(size: Int): Array<SurveyCondition?> =
            arrayOfNulls(size)
    }
}
