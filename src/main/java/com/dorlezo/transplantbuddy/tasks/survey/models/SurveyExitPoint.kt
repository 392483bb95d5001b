/*
 * Stores a question and an answer pair read from JSON by Gson, and makes it Parcelable. Writing
 * and reading both go question first, then ifAnswer.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SurveyExitPoint(
    @SerializedName("question") var question: String,
    @SerializedName("if_answer") var ifAnswer: String
) : Parcelable {

    /**
     * This order must match writeToParcel, because the values are read back by position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(question)
        parcel.writeString(ifAnswer)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SurveyExitPoint> {
        override fun createFromParcel(parcel: Parcel) =
            SurveyExitPoint(parcel)

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int) = arrayOfNulls<SurveyExitPoint>(size)
    }
}
