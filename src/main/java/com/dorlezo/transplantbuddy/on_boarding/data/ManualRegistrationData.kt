/*
 * Registration data for sign-up with email and password, adding two passwords and a study code to
 * the base fields, each with a Gson name for serialization. It writes the base fields first and
 * then password1, password2 and code, and its parcel constructor reads them back in that order.
 * clearPasswords sets both passwords to null, so later parcelling or serialization carries no
 * password values.
 */
package com.dorlezo.transplantbuddy.on_boarding.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ManualRegistrationData : RegistrationData {

    @SerializedName("password1")
    private var password1: String?
    @SerializedName("password2")
    private var password2: String?

    @SerializedName("study_code")
    val code: String?

    constructor(
            email: String,
            firstName: String,
            condition: String?,
            country: Int?,
            password1: String?,
            password2: String?,
            code: String?
    ): super(email, firstName, condition, country) {
        this.code = code
        this.password1 = password1
        this.password2 = password2
    }

    /**
     * Reads the email and first name with !!, so a parcel whose first name is null throws here,
     * although the base class allows a null first name.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    fun clearPasswords() {
        password1 = null
        password2 = null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.apply {
            writeString(password1)
            writeString(password2)
            writeString(code)
        }
    }

    companion object CREATOR : Parcelable.Creator<ManualRegistrationData> {
        override fun createFromParcel(parcel: Parcel): ManualRegistrationData {
            return ManualRegistrationData(parcel)
        }

        override fun newArray(size: Int): Array<ManualRegistrationData?> {
            return arrayOfNulls(size)
        }
    }

}
