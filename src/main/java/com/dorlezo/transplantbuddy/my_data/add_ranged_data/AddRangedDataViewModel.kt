package com.dorlezo.transplantbuddy.my_data.add_ranged_data

import android.os.Parcel
import android.os.Parcelable
import com.dorlezo.transplantbuddy.R

/**
 *[question]          string resource id for the question.
 *[rangeQuestion]     string resource id for the range question.
 *[minValueLabel]     string resource id for the min label.
 *[maxValueLabel]     string resource id for the max label.
 *[minSliderValue]    integer value for min slider value.
 *[maxSliderValue]    integer value for max slider value.
 *[currentValue]      integer value for the current value selected.
 *[fieldName]         String value for the field name.
 * */

data class AddRangedDataViewModel(
        val question: Int,
        val rangeQuestion: Int,
        val minValueLabel: Int,
        val maxValueLabel: Int,
        val minSliderValue: Int = 1,
        val maxSliderValue: Int = 10,
        var currentValue: Int = -1,
        val fieldName: String): Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * needs the same change in both. A null field name becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString() ?: "") {
    }

    /**
     * Offset of the current value from the slider minimum, e.g. 5 with the default minimum 1 gives
     * 4. The unset default of -1 gives -2.
     */
    val progressValue: Int
        get() = currentValue - minSliderValue

    /**
     * Write order must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(question)
        parcel.writeInt(rangeQuestion)
        parcel.writeInt(minValueLabel)
        parcel.writeInt(maxValueLabel)
        parcel.writeInt(minSliderValue)
        parcel.writeInt(maxSliderValue)
        parcel.writeInt(currentValue)
        parcel.writeString(fieldName)
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static field named CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AddRangedDataViewModel> {
        override fun createFromParcel(parcel: Parcel): AddRangedDataViewModel {
            return AddRangedDataViewModel(parcel)
        }

        override fun newArray(size: Int): Array<AddRangedDataViewModel?> {
            return arrayOfNulls(size)
        }

        fun breathlessnessViewModel(): AddRangedDataViewModel {
            return AddRangedDataViewModel(
                    question = R.string.add_ranged_breathless_question,
                    rangeQuestion = R.string.add_ranged_breathless_scale_question,
                    minValueLabel = R.string.add_ranged_breathless_min_value_label,
                    maxValueLabel = R.string.add_ranged_breathless_max_value_label,
                    fieldName = "breathlessness")
        }

        fun diarrhoeaViewModel(): AddRangedDataViewModel {
            return AddRangedDataViewModel(
                    question = R.string.add_ranged_diarrhoea_question,
                    rangeQuestion = R.string.add_ranged_diarrhoea_scale_question,
                    minValueLabel = R.string.add_ranged_diarrhoea_min_value_label,
                    maxValueLabel = R.string.add_ranged_diarrhoea_max_value_label,
                    fieldName = "diarrhoea"
            )
        }
    }
}
