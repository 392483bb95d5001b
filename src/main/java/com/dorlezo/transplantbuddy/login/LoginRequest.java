/*
 * Builds a POST to the token-auth endpoint with username and password as form parameters.
 * LoginResponse.class and the two listeners are handed to ModelRequest for the reply.
 */
package com.dorlezo.transplantbuddy.login;

import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.volley.ModelRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Map;

public class LoginRequest extends ModelRequest<LoginResponse> {
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_USERNAME = "username";

    /**
     * Exactly two entries are put, so the map is sized for two.
     */
    private final Map<String, String> params = new ArrayMap<>(2);

    public LoginRequest(String username, String password,
                        Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
        // Uses the ModelRequest constructor without a method argument; getMethod below supplies
        // POST.
        super(ApiConstants.TOKEN_AUTH_API, LoginResponse.class, listener, errorListener);

        params.put(PARAM_USERNAME, username);
        params.put(PARAM_PASSWORD, password);
    }

    /**
     * Volley calls this to build the form-encoded body of a POST request.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /**
     * Forcing POST makes Volley send getParams as the request body.
     */
    @Override
    public int getMethod() {
        return Method.POST;
    }
}
