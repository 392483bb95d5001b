/*
 * Volley error that carries its own message string alongside the network response.
 */
package com.dorlezo.transplantbuddy.login;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class LoginError extends VolleyError {
    private final String message;

    public LoginError(NetworkResponse response, String message) {
        super(response);
        this.message = message;
    }

    /**
     * Returns the message given to the constructor in place of the message of the base class.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
