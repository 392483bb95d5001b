/*
 * Base Parcelable for onboarding registration data: email, first name, condition and country.
 * Subclasses add their own fields after these four. Both the parcel constructor and writeToParcel
 * must keep the same field order, or the fields would be read back into the wrong places.
 */
package com.dorlezo.transplantbuddy.on_boarding.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class RegistrationData : Parcelable {
    val email: String
    @SerializedName("first_name")
    val firstName: String?
    var condition: String?
    var country: Int?

    constructor(email: String, firstName: String?, condition: String?, country: Int?) {
        this.email = email
        this.firstName = firstName
        this.condition = condition
        this.country = country
    }

    constructor(parcel: Parcel) {
        email = parcel.readString()!!
        firstName = parcel.readString()
        condition = parcel.readString()
        // Country goes through writeValue and readValue, which record the type, so 3 reads back as
        // 3 and null as null. The as? cast gives null for anything that is not an Int.
        country = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(firstName)
        parcel.writeString(condition)
        parcel.writeValue(country)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RegistrationData> {
        override fun createFromParcel(parcel: Parcel): RegistrationData {
            return RegistrationData(parcel)
        }

        override fun newArray(size: Int): Array<RegistrationData?> {
            return arrayOfNulls(size)
        }
    }
}
