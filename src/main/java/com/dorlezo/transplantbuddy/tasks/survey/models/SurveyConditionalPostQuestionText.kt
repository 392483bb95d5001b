/*
 * Pairs a question and an expected answer with a text, all filled by Gson from the named JSON
 * keys. It is Parcelable so it can travel in a Bundle or Intent.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SurveyConditionalPostQuestionText(
    @SerializedName("question") var question: String,
    @SerializedName("if_answer") var ifAnswer: String,
    @SerializedName("text") var text: String
) : Parcelable {

    /**
     * Reading order must mirror writeToParcel, since parcels carry no field names.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(question)
        // Here ifAnswer is written second, unlike SurveyCondition, where the second field is
        // observingQuestion.
        parcel.writeString(ifAnswer)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0

    /**
     * Android locates this creator through the static CREATOR field that the named companion
     * object provides.
     */
    companion object CREATOR : Parcelable.Creator<SurveyConditionalPostQuestionText> {
        override fun createFromParcel(
            parcel: Parcel
        ): SurveyConditionalPostQuestionText =
            SurveyConditionalPostQuestionText(parcel)

        override fun newArray(size: Int): Array<SurveyConditionalPostQuestionText?> =
            arrayOfNulls(size)
    }
}
