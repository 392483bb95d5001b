/*
 * Builds a POST to the social-auth endpoint that carries an access token, a code, or both as form
 * parameters, and answers with a LoginResponse.
 */
package com.dorlezo.transplantbuddy.login;

import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.volley.ModelRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Map;

public class SocialLoginRequest extends ModelRequest<LoginResponse> {
    /**
     * Starts with room for one entry; ArrayMap grows when both parameters are present.
     */
    private final Map<String, String> params = new ArrayMap<>(1);

    public SocialLoginRequest(Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener, String accessToken, String code) {
        super(Method.POST, ApiConstants.SOCIAL_AUTH_API, LoginResponse.class, listener, errorListener);

        // At least one credential is required. Passing both is allowed and sends two parameters.
        if (accessToken == null && code == null) {
            throw new NullPointerException("Both access token and code cannot be null");
        }

        if (accessToken != null) {
            params.put("access_token", accessToken);
        }

        if (code != null) {
            params.put("code", code);
        }
    }

    /**
     * Volley encodes these entries as the POST body.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }
}
