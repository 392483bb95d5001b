package com.dorlezo.transplantbuddy.on_boarding.requests

import com.android.volley.Response
import com.dorlezo.transplantbuddy.login.LoginResponse
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.on_boarding.data.SocialRegistrationData

/**
 * Holds no state, so one instance can build any number of requests.
 */
class RegistrationRequestFactory {

    /**
     * Create the correct implementation of [RegistrationRequest] based on the
     * implementation of [registrationData].
     *
     * @param registrationData The registration data to send to the patient API.
     * @param listener The listener to call on success.
     * @param errorListener The listener to call on error.
     */
    fun create(
        registrationData: RegistrationData,
        listener: Response.Listener<LoginResponse>,
        errorListener: Response.ErrorListener,
    ) : RegistrationRequest {
        // Only SocialRegistrationData carries a social token; every other RegistrationData type
        // goes out as a normal sign-up with a null token.
        return if (registrationData is SocialRegistrationData) {
            RegistrationRequest(
                registrationData,
                true,
                registrationData.socialToken,
                listener,
                errorListener)
        } else {
            // All other registration should be for normal sign-up
            RegistrationRequest(
                registrationData,
                false,
                null,
                listener,
                errorListener)
        }
    }

}
