/*
 * Result model of a login: a token, plus a patient and/or a friend.
 */
package com.dorlezo.transplantbuddy.login;

import com.dorlezo.transplantbuddy.api.models.Friend;
import com.dorlezo.transplantbuddy.api.models.Patient;

public class LoginResponse {
    private String token;
    private Patient patient;
    /**
     * The constructor does not set this, so getFriend returns null unless the field is filled some
     * other way.
     */
    private Friend friend;

    public LoginResponse(String token, Patient patient) {
        this.token = token;
        this.patient = patient;
    }

    public String getToken() {
        return token;
    }

    public Patient getPatient() {
        return patient;
    }

    public Friend getFriend() {
        return friend;
    }
}
