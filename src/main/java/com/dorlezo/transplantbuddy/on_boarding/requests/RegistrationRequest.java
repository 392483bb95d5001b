/*
 * Builds the POST request that sends registration data to the API and hands the reply, parsed as a
 * LoginResponse, to the given listener.
 */
package com.dorlezo.transplantbuddy.on_boarding.requests;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequestCustom;
import com.dorlezo.transplantbuddy.login.LoginResponse;
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class RegistrationRequest extends SubmitRequestCustom<RegistrationData, LoginResponse> {

    public RegistrationRequest(RegistrationData data, boolean isFinalize, String appCode, Response.Listener<LoginResponse> responseListener, Response.ErrorListener errorListener) {
        // isFinalize picks the endpoint: true sends the data to the finalize registration path,
        // false to the plain registration path; appCode goes to the parent unchanged.
        super(
                Method.POST,
                isFinalize ? ApiConstants.REGISTRATION_FINALIZE_API : ApiConstants.REGISTRATION_API,
                appCode,
                LoginResponse.class,
                data,
                responseListener,
                errorListener
        );
    }
}
