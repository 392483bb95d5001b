/*
 * Registration data for a social sign-in that carries a required social token after the base
 * fields.
 */
package com.dorlezo.transplantbuddy.on_boarding.data

import android.os.Parcel
import android.os.Parcelable

class SocialRegistrationData : RegistrationData {

    val socialToken: String

    constructor(email: String, firstName: String?, condition: String?, country: Int?, socialToken: String): super(email, firstName, condition, country) {
        this.socialToken = socialToken
    }

    /**
     * super(parcel) reads the four base fields first, so the token is read last. This matches
     * writeToParcel, which appends the token after the base write.
     */
    constructor(parcel: Parcel) : super(parcel) {
        socialToken = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.apply {
            writeString(socialToken)
        }
    }

    companion object CREATOR : Parcelable.Creator<SocialRegistrationData> {
        override fun createFromParcel(parcel: Parcel): SocialRegistrationData {
            return SocialRegistrationData(parcel)
        }

        override fun newArray(size: Int): Array<SocialRegistrationData?> {
            return arrayOfNulls(size)
        }
    }
}
